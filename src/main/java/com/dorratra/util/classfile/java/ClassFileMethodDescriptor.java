/*
 * Parses a method descriptor once, at construction, into parameter and return descriptors, and
 * refuses text that is not in the JVM form. Later calls only read the parsed parts.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A JVM method descriptor such as (ILjava/lang/String;)V.
 */
public final class ClassFileMethodDescriptor implements IMethodSignature
{
	private final String fDescriptor;
	private final ClassFileFieldDescriptor[] fParameters;
	private final ClassFileFieldDescriptor fReturnType;

	public ClassFileMethodDescriptor(String descriptor) throws InvalidMethodDescriptorException
	{
		if (!descriptor.startsWith("("))
		{
			throw new InvalidMethodDescriptorException(descriptor);
		}
		List<ClassFileFieldDescriptor> parameters = new ArrayList<>();
		int i = 1;
		while (i < descriptor.length() && descriptor.charAt(i) != ')')
		{
			int end = ClassFileFieldDescriptor.findDescriptorEnd(descriptor, i);
			if (end < 0)
			{
				throw new InvalidMethodDescriptorException(descriptor);
			}
			parameters.add(new ClassFileFieldDescriptor(descriptor.substring(i, end)));
			i = end;
		}
		// Reaching the end without a ')' means the parameter list was never closed.
		if (i >= descriptor.length())
		{
			throw new InvalidMethodDescriptorException(descriptor);
		}
		String returnType = descriptor.substring(i + 1);
		// The rest after ')' must be V or exactly one field descriptor. Trailing text, as in IV,
		// makes the end differ from the length.
		if (!returnType.equals("V") && ClassFileFieldDescriptor.findDescriptorEnd(returnType, 0) != returnType.length())
		{
			throw new InvalidMethodDescriptorException(descriptor);
		}
		fDescriptor = descriptor;
		fParameters = parameters.toArray(new ClassFileFieldDescriptor[parameters.size()]);
		fReturnType = new ClassFileFieldDescriptor(returnType);
	}

	public ClassFileFieldDescriptor getReturnType()
	{
		return fReturnType;
	}

	public String getSignatureString()
	{
		return fDescriptor;
	}

	public ISlotSignature getReturnSlotSignature()
	{
		return fReturnType;
	}

	public int getParameterCount()
	{
		return fParameters.length;
	}

	public ISlotSignature getParameterSignatureByIndex(int index)
	{
		return fParameters[index];
	}

	public String toString()
	{
		return fDescriptor;
	}
}
