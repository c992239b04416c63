/*
 * Represents a double constant-pool entry. It keeps the raw 64 bits read from the stream, so write
 * sends back exactly those bytes.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DGDoubleConstant extends DGConstant
{
	private double fDouble;
	private long fDoubleAsLong;

	DGDoubleConstant(DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, kDouble);
		fDoubleAsLong = in.readLong();
	}

	public void validate() throws DGClassLoadingException
	{
	}
	
	/**
	 * Converts the stored bits on each call rather than caching the value.
	 */
	public double getDouble() { return Double.longBitsToDouble(fDoubleAsLong); }

	public String toString()
	{
		return ("# " + fIndex + ": Kind = Double" + " (" + fTag + ")\n") +
		       ("\tValue = (Unknown) " + fDouble);
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(fTag);
		out.writeLong(fDoubleAsLong);
	}
}
