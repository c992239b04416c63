/*
 * Wraps one field descriptor string and answers type questions from its first character.
 * findDescriptorEnd is the scanner that method descriptors, class names and slot signatures use to
 * find where one descriptor ends.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.ISlotSignature;

/**
 * A JVM field descriptor such as I, [J or Ljava/lang/String;, or V for a void return.
 */
public final class ClassFileFieldDescriptor implements ISlotSignature
{
	private static final String kObjectDescriptor = "Ljava/lang/Object;";

	private final String fDescriptor;

	/**
	 * Does no checking. Callers in this package pass text that findDescriptorEnd or an explicit
	 * "V" test has already accepted.
	 */
	ClassFileFieldDescriptor(String descriptor)
	{
		fDescriptor = descriptor;
	}

	/**
	 * The index just past the field descriptor that starts at start, or -1 when none starts there.
	 * V is not a field descriptor.
	 */
	static int findDescriptorEnd(String text, int start)
	{
		int i = start;
		while (i < text.length() && text.charAt(i) == '[')
		{
			i++;
		}
		if (i >= text.length())
		{
			return -1;
		}
		char tag = text.charAt(i);
		if ("ZCBSIJFD".indexOf(tag) >= 0)
		{
			return i + 1;
		}
		if (tag != 'L')
		{
			return -1;
		}
		// An object type runs to the first ';' and its slash-separated name must be valid, so
		// Ljava/lang/String; read from 0 gives 18.
		int end = text.indexOf(';', i);
		if (end < 0 || !ClassFileValidationUtilities.isQualifiedJavaName(text.substring(i + 1, end), '/'))
		{
			return -1;
		}
		return end + 1;
	}

	private char getTag()
	{
		return fDescriptor.charAt(0);
	}

	public boolean isVoid()
	{
		return getTag() == 'V';
	}

	public boolean isBoolean()
	{
		return getTag() == 'Z';
	}

	public boolean isChar()
	{
		return getTag() == 'C';
	}

	public boolean isSInt8()
	{
		return getTag() == 'B';
	}

	public boolean isSInt16()
	{
		return getTag() == 'S';
	}

	public boolean isSInt32()
	{
		return getTag() == 'I';
	}

	public boolean isSInt64()
	{
		return getTag() == 'J';
	}

	public boolean isFloat()
	{
		return getTag() == 'F';
	}

	public boolean isDouble()
	{
		return getTag() == 'D';
	}

	/** True for objects and arrays. */
	public boolean isAnyReference()
	{
		return getTag() == 'L' || getTag() == '[';
	}

	public boolean isExactlyObject()
	{
		return fDescriptor.equals(kObjectDescriptor);
	}

	public String getSignatureString()
	{
		return fDescriptor;
	}

	public String toString()
	{
		return fDescriptor;
	}
}
