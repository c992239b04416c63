/*
 * Represents a field, method or interface method reference, which holds a class index and a
 * name-and-type index into its pool. Names and types are resolved through the pool on demand, so
 * changing the stored indices changes what the getters report.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DGFieldMethodRefConstant extends DGConstant
{
	private int fCPI_class;
	private int fCPI_nameAndType;

	/**
	 * Builds the entry from the stream: two unsigned 16-bit indices, in class then name-and-type
	 * order.
	 */
	DGFieldMethodRefConstant(int tag, DGConstantPool constantPool, DataInputStream in) throws IOException
	{
		super(constantPool, tag);

		fCPI_class = in.readUnsignedShort();
		fCPI_nameAndType = in.readUnsignedShort();
	}

	/**
	 * Builds the entry from indices already held by the caller, for appending to a pool.
	 */
	DGFieldMethodRefConstant(DGConstantPool constantPool, int tag, int index, int cpiClass, int cpiNameAndType)
	{
		super(constantPool, tag);

		fIndex = index;
		fCPI_class = cpiClass;
		fCPI_nameAndType = cpiNameAndType;
	}

	public void validate() throws DGClassLoadingException
	{
		fPool.validateType(fCPI_class, kClass);
		fPool.validateType(fCPI_nameAndType, kNameAndType);
	}

	/**
	 * Points the entry at a newly appended class entry and name-and-type entry, keeping the old
	 * type. The entries it pointed at before stay in the pool.
	 */
	public void redefine(String className, String name) throws DGClassModificationException
	{
		fCPI_class = fPool.addClassReference(className);

		String type = fPool.getType(fCPI_nameAndType);
		fCPI_nameAndType = fPool.addNameAndType(name, type);
	}

	public int getClassCPI() { return fCPI_class; }

	public int getNameAndTypeCPI() { return fCPI_nameAndType; }
	
	public String getClassName()
	{
		return fPool.getClassName(fCPI_class);
	}

	public String getName()
	{
		return fPool.getName(fCPI_nameAndType);
	}

	public String getType()
	{
		return fPool.getType(fCPI_nameAndType);
	}

	/**
	 * Shifts only the indices above base. With base 10 and delta 2, index 12 becomes 14 while
	 * index 10 stays the same.
	 */
	public void adjustIndices(int delta, int base)
	{
		if (fCPI_class > base)
		{
			fCPI_class += delta;
		}

		if (fCPI_nameAndType > base)
		{
			fCPI_nameAndType += delta;
		}

		// Always call the super class's method
		super.adjustIndices(delta, base);
	}

	public String toString()
	{
		String kind = "";

		switch (fTag)
		{
			case kFieldRef:
				kind = "FieldRef";
				break;

			case kMethodRef:
				kind = "MethodRef";
				break;

			case kInterfaceMethodRef:
				kind = "InterfaceMethodRef";
				break;
		}

		return ("# " + fIndex + ": Kind = " + kind + " (" + fTag + ")\n") +
		       ("\tclass = " + getClassName() + "(" + fCPI_class + ")\n") +
		       ("\tname = " + getName());
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(fTag);
		out.writeShort(fCPI_class);
		out.writeShort(fCPI_nameAndType);
	}
}
