/*
 * Prints the LeakHunter version banner when run as a program: main builds a printer, which hands
 * its superclass the release-strings class name, this class's class loader and the long and short
 * name keys.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

public final class LeakHunterVersionPrinter extends AIntroscopeVersionPrinter {
	static Class printerClass;

	public static void main(String[] args) {
		LeakHunterVersionPrinter printer = new LeakHunterVersionPrinter();
		printer.printBanner();
	}

	private LeakHunterVersionPrinter() {
		// printerClass is loaded on first use and then reused; it only serves to supply the class
		// loader.
		super(
			new String[] {"com.dorratra.introscope.agent.leakhunter.properties.LeakHunterReleaseStrings"},
			(printerClass == null
				? (printerClass = loadClass("com.dorratra.introscope.agent.leakhunter.LeakHunterVersionPrinter"))
				: printerClass)
				.getClassLoader(),
			"Introscope_LeakHunter_Long_Name",
			"Introscope_LeakHunter_Short_Name");
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as an unchecked NoClassDefFoundError, with the
			// ClassNotFoundException as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
