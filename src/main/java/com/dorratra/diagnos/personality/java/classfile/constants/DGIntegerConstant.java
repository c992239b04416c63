/*
 * Represents an integer constant-pool entry, either read from a stream or built with a known index
 * for appending; write emits the tag and then four bytes.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGIntegerConstant extends DGConstant
{
	private int fInt;

	DGIntegerConstant(DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, kInteger);
		fInt = in.readInt();
	}

	/**
	 * Used by the pool's addInteger, which passes the position the entry will occupy.
	 */
	DGIntegerConstant(DGConstantPool constantPool, int index, int value)
	{
		super(constantPool, kInteger);
		fIndex = index;
		fInt = value;
	}

	public void validate() throws DGClassLoadingException
	{
	}
	
	public int getInt() { return fInt; }

	public String toString()
	{
		return ("# " + fIndex + ": Kind = Integer" + " (" + fTag + ")\n") +
		       ("\tValue = " + fInt);
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(fTag);
		out.writeInt(fInt);
	}
}
