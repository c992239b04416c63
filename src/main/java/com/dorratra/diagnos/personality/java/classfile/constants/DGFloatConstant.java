/*
 * Represents a float constant-pool entry that holds a 4-byte value read from the stream and
 * written back after the tag byte.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGFloatConstant extends DGConstant
{
	private float fFloat;

	DGFloatConstant(DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, kFloat);
		fFloat = in.readFloat();
	}

	/**
	 * Nothing to check, since a float refers to no other entry.
	 */
	public void validate() throws DGClassLoadingException
	{
	}
	
	public float getFloat() { return fFloat; }

	public String toString()
	{
		return ("# " + fIndex + ": Kind = Float" + " (" + fTag + ")\n") +
		       ("\tName = (Unknown) " + fFloat);
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(fTag);
		out.writeFloat(fFloat);
	}
}
