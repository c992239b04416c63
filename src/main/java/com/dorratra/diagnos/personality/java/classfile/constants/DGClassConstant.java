/*
 * Holds a class reference as a pool index, so the name text is looked up in the pool each time it
 * is needed. Entries read from a stream get their index from DGConstant.createConstant; the second
 * constructor is given it directly.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A CONSTANT_Class entry: the index of the Utf8 entry holding the internal class name.
 */
class DGClassConstant extends DGConstant
{
	private int fCPI_name;

	DGClassConstant(DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, kClass);
		fCPI_name = in.readUnsignedShort();
	}

	DGClassConstant(DGConstantPool constantPool, int index, int cpiName)
	{
		super(constantPool, kClass);
		fIndex = index;
		fCPI_name = cpiName;
	}

	public void validate() throws DGClassLoadingException
	{
		fPool.validateType(fCPI_name, kUtf8);
	}

	public String getClassNameString()
	{
		return fPool.getUtf(fCPI_name);
	}

	public void adjustIndices(int delta, int base)
	{
		// Strictly greater: with base 5 and delta 1, a reference to 7 becomes 8, while a reference
		// to 5 stays 5.
		if (fCPI_name > base)
			fCPI_name += delta;
		super.adjustIndices(delta, base);
	}

	public String toString()
	{
		return "# " + fIndex + ": Kind = Class (" + fTag + ")\n" +
		       "\tName = " + getClassNameString() + "(" + fCPI_name + ")";
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(fTag);
		// Three bytes in all: the tag byte, then the u2 name index.
		out.writeShort(fCPI_name);
	}
}
