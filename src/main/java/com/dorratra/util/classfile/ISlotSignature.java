/*
 * Contract for a type signature, testable for void and for exactly Object, and printable as its
 * signature string.
 */
package com.dorratra.util.classfile;

/**
 * The type of a field, parameter or return value.
 */
public interface ISlotSignature
{
	public boolean isVoid();

	/** True only for the root object type itself, not for any other reference. */
	public boolean isExactlyObject();

	public String getSignatureString();
}
