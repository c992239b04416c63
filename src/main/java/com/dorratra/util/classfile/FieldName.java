/*
 * Immutable pair of a field's name and type signature; toString gives only the name, and
 * FullyQualifiedFieldName adds the signature.
 */
package com.dorratra.util.classfile;

/**
 * The name of a field with the signature of its type.
 */
public final class FieldName
{
	private final String fName;
	private final ISlotSignature fSignature;

	public FieldName(String name, ISlotSignature signature)
	{
		fName = name;
		fSignature = signature;
	}

	public String getNameString()
	{
		return fName;
	}

	public ISlotSignature getSignature()
	{
		return fSignature;
	}

	public String toString()
	{
		return fName;
	}
}
