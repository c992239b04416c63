/*
 * Parses and holds a method name with an optional JVM descriptor, taken from text or from a
 * reflected Method. ClassFileMethodDescriptor parses the descriptor. Equality and hashing use the
 * name and descriptor text together.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * A Java method name, such as run, or run(I)V with its JVM descriptor.
 */
public final class MethodName implements IMethodName
{
	private final String fName;
	private final ClassFileMethodDescriptor fSignature;

	private MethodName(String name, ClassFileMethodDescriptor signature)
	{
		fName = name;
		fSignature = signature;
	}

	/** A name with or without a descriptor. */
	public static IMethodName getMethodName(String methodName)
		throws InvalidMethodNameException, InvalidMethodDescriptorException
	{
		int descriptorStart = methodName.indexOf('(');
		// Everything before the first '(' is the name. Without a '(' the whole text is the name
		// and the signature stays null.
		String name = descriptorStart < 0 ? methodName : methodName.substring(0, descriptorStart);
		// Constructor and class initializer names are allowed besides identifiers. The name is
		// checked before the descriptor is parsed, so a bad name is reported even when the
		// descriptor is bad too.
		if (!ClassFileValidationUtilities.isCoreJavaIdentifier(name) && !name.equals("<init>") && !name.equals("<clinit>"))
		{
			throw new InvalidMethodNameException(methodName);
		}
		ClassFileMethodDescriptor signature = null;
		if (descriptorStart >= 0)
		{
			signature = new ClassFileMethodDescriptor(methodName.substring(descriptorStart));
		}
		return new MethodName(name, signature);
	}

	public static IMethodName getMethodNameWithDescriptor(String methodNameAndDescriptor)
		throws InvalidMethodNameException, InvalidMethodDescriptorException
	{
		// Requires a '(' so that a bare name is refused here, though getMethodName would accept
		// it.
		if (methodNameAndDescriptor.indexOf('(') < 0)
		{
			throw new InvalidMethodDescriptorException(methodNameAndDescriptor);
		}
		return getMethodName(methodNameAndDescriptor);
	}

	/** The name of a reflected method, with the descriptor built from its types if asked. */
	public static IMethodName getMethodName(Method method, boolean withDescriptor)
		throws InvalidMethodNameException, InvalidMethodDescriptorException
	{
		if (!withDescriptor)
		{
			return getMethodName(method.getName());
		}
		// The descriptor is assembled from the parameter and return types and then parsed like
		// typed input. A void run taking an int and a String becomes run(ILjava/lang/String;)V.
		StringBuilder descriptor = new StringBuilder(method.getName()).append('(');
		Class[] parameterTypes = method.getParameterTypes();
		for (int i = 0; i < parameterTypes.length; i++)
		{
			descriptor.append(getDescriptor(parameterTypes[i]));
		}
		descriptor.append(')').append(getDescriptor(method.getReturnType()));
		return getMethodName(descriptor.toString());
	}

	private static String getDescriptor(Class type)
	{
		// void cannot be an array component, so its descriptor V is returned directly.
		if (type == void.class)
		{
			return "V";
		}
		// The name of an array of the type is '[' followed by the type's descriptor, with dots.
		return Array.newInstance(type, 0).getClass().getName().substring(1).replace('.', '/');
	}

	public String getNameString()
	{
		return fName;
	}

	public String getNameAndSignatureString()
	{
		// Without a descriptor only the name is given, so run and run()V give different strings
		// and are unequal.
		return fSignature == null ? fName : fName + fSignature.getSignatureString();
	}

	public IMethodSignature getSignature()
	{
		return fSignature;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof MethodName && getNameAndSignatureString().equals(((MethodName) obj).getNameAndSignatureString());
	}

	public int hashCode()
	{
		return getNameAndSignatureString().hashCode();
	}

	public String toString()
	{
		return getNameAndSignatureString();
	}
}
