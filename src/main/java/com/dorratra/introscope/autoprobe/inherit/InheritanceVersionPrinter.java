/*
 * Prints the inheritance extension's version banner: main builds a printer whose base class
 * receives a string bundle name, this class's class loader and two labels, then calls printBanner.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public class InheritanceVersionPrinter extends AIntroscopeVersionPrinter {

	/**
	 * Holds this class after the first lookup so later constructions skip Class.forName.
	 */
	static Class inheritanceVersionPrinterClass;

	public static void main (String[] args) {
        InheritanceVersionPrinter printer = new InheritanceVersionPrinter ();
        printer.printBanner ();
	}

	private InheritanceVersionPrinter () {
		super (
			new String[] { "com.dorratra.introscope.autoprobe.inherit.properties.MultipleInheritanceStrings" },
			((inheritanceVersionPrinterClass != null) ? inheritanceVersionPrinterClass :
				(inheritanceVersionPrinterClass =
					classForName ("com.dorratra.introscope.autoprobe.inherit.InheritanceVersionPrinter"))).getClassLoader (),
			"Inheritance_Extension",
			"Inheritance"
		);
	}

	/**
	 * Resolves a class by name and turns a ClassNotFoundException into a NoClassDefFoundError that
	 * keeps the original as its cause.
	 */
	static Class classForName (String s) { try { return Class.forName (s); }
		catch (final ClassNotFoundException ex) { throw (NoClassDefFoundError)(new NoClassDefFoundError ().initCause (ex)); } }

}
