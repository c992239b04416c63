/*
 * Immutable pair of an IClassName and a FieldName whose toString writes class, '.', field name, a
 * space and the type signature.
 */
package com.dorratra.util.classfile;

/**
 * A field name together with the class that declares it.
 */
public final class FullyQualifiedFieldName
{
	private final IClassName fClassName;
	private final FieldName fFieldName;

	public FullyQualifiedFieldName(IClassName className, FieldName fieldName)
	{
		fClassName = className;
		fFieldName = fieldName;
	}

	public IClassName getClassName()
	{
		return fClassName;
	}

	public FieldName getFieldName()
	{
		return fFieldName;
	}

	/** Such as a/b/C.count I. */
	public String toString()
	{
		// The field's signature must be set, since it is read here without a null check.
		return fClassName + "." + fFieldName + " " + fFieldName.getSignature().getSignatureString();
	}
}
