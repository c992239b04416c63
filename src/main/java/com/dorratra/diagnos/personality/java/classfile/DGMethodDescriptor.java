/*
 * Wraps the class-file library's method descriptor parser so that callers see the compiler's own
 * exception type, and offers a no-argument void descriptor as a default. Every query is delegated
 * straight to the parsed descriptor.
 */
package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGInvalidDescriptorException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;

/**
 * A method descriptor such as (ILjava/lang/String;)V, split into its argument and return types.
 */
public class DGMethodDescriptor
{
	private static final String kEmptyDescriptor = "()V";

	private final ClassFileMethodDescriptor fDescriptor;

	public DGMethodDescriptor(String descriptor) throws DGInvalidDescriptorException
	{
		try
		{
			fDescriptor = new ClassFileMethodDescriptor(descriptor);
		}
		catch (InvalidMethodDescriptorException imde)
		{
			// The library's exception is replaced rather than wrapped, so its message is not
			// carried along.
			throw new DGInvalidDescriptorException();
		}
	}

	/**
	 * The descriptor of a method with no arguments that returns void.
	 */
	public DGMethodDescriptor()
	{
		try
		{
			fDescriptor = new ClassFileMethodDescriptor(kEmptyDescriptor);
		}
		catch (InvalidMethodDescriptorException imde)
		{
			// The fixed descriptor is expected to parse, so a rejection is reported as an
			// unchecked error carrying the descriptor text.
			throw new IllegalStateException(kEmptyDescriptor);
		}
	}

	public int getArgumentCount()
	{
		return fDescriptor.getParameterCount();
	}

	public ClassFileFieldDescriptor getArgumentAt(int index)
	{
		// The library returns parameters as a more general type, and they are cast to field
		// descriptors here.
		return (ClassFileFieldDescriptor) fDescriptor.getParameterSignatureByIndex(index);
	}

	public ClassFileFieldDescriptor getReturnType()
	{
		return fDescriptor.getReturnType();
	}

	public String toString()
	{
		return fDescriptor.toString();
	}
}
