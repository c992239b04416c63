/*
 * Holds the interfaces a class declares as constant pool indices, either parsed from a class file
 * stream or built from names by adding class constants to the pool. It writes them back in the
 * same count-then-indices layout. Names are looked up in the pool on every query rather than
 * stored, so the pool must keep its class entries at the same indices for as long as this table is
 * used.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The interfaces table of a class file: a u2 count followed by that many class constant indices.
 */
public class DGInterfaces implements DGClassConstants
{
	private final DGConstantPool fConstantPool;
	private final int[] fCPI_interfaces;

	public DGInterfaces(DGConstantPool constantPool, DataInputStream in) throws DGClassLoadingException, IOException
	{
		fConstantPool = constantPool;
		// Each index is passed to the pool's type check against kClass as soon as it is read,
		// before the next one is read.
		int count = in.readUnsignedShort();
		fCPI_interfaces = new int[count];
		for (int i = 0; i < count; i++)
		{
			fCPI_interfaces[i] = in.readUnsignedShort();
			fConstantPool.validateType(fCPI_interfaces[i], kClass);
		}
	}

	/**
	 * A null array gives an empty table.
	 */
	public DGInterfaces(DGConstantPool constantPool, String[] interfaceNames) throws DGClassModificationException
	{
		fConstantPool = constantPool;
		int count = (interfaceNames == null) ? 0 : interfaceNames.length;
		fCPI_interfaces = new int[count];
		// Each name becomes a class constant index, reusing one the pool already holds when
		// addClassReferenceIfNecessary finds it; these indices are what write emits.
		for (int i = 0; i < count; i++)
			fCPI_interfaces[i] = fConstantPool.addClassReferenceIfNecessary(interfaceNames[i]);
	}

	/**
	 * Internal (slash) names, in table order.
	 */
	public String[] getInterfaceNames()
	{
		String[] names = new String[fCPI_interfaces.length];
		for (int i = 0; i < names.length; i++)
			names[i] = fConstantPool.getClassName(fCPI_interfaces[i]);
		return names;
	}

	/**
	 * Only the directly listed interfaces are compared, by exact string, so the argument must be
	 * an internal slash name; superinterfaces are not searched.
	 */
	public boolean inheritsFrom(String interfaceName)
	{
		String[] names = getInterfaceNames();
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(interfaceName))
				return true;
		}
		return false;
	}

	/**
	 * One settings key per directly implemented interface.
	 */
	public String[] getPossibleKeys()
	{
		String[] names = getInterfaceNames();
		String[] keys = new String[names.length];
		for (int i = 0; i < names.length; i++)
			keys[i] = CompilerSettingsUtility.getKeyFromString(names[i]);
		return keys;
	}

	public void write(DataOutputStream out) throws IOException
	{
		// Writes the same layout the stream constructor reads: the count, then each index as a u2.
		out.writeShort(fCPI_interfaces.length);
		for (int i = 0; i < fCPI_interfaces.length; i++)
			out.writeShort(fCPI_interfaces[i]);
	}
}
