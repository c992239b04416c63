/*
 * Immutable pair of an IClassName and an IMethodName; toString joins their own toString forms with
 * a '.', the class part being its container, package and name string.
 */
package com.dorratra.util.classfile;

/**
 * A method name together with the class that declares it.
 */
public final class FullyQualifiedMethodName
{
	private final IClassName fClassName;
	private final IMethodName fMethodName;

	public FullyQualifiedMethodName(IClassName className, IMethodName methodName)
	{
		fClassName = className;
		fMethodName = methodName;
	}

	public IClassName getClassName()
	{
		return fClassName;
	}

	public IMethodName getMethodName()
	{
		return fMethodName;
	}

	/** Such as a/b/C.run(I)V. */
	public String toString()
	{
		return fClassName + "." + fMethodName;
	}
}
