/*
 * Names one traced method by its dotted class name, method name and JVM descriptor, as an
 * immutable value used as an equality and hash key. The several class-name getters return the same
 * stored name, except the simple-name one, which strips the package.
 */
package com.dorratra.introscope.agent.trace;

/**
 * The traced method of a probe: the class that holds the rewritten code (dotted name), the
 * method's name and its JVM descriptor.
 */
public final class ProbeIdentification
{
	private final String fClassName;
	private final String fMethodName;
	private final String fMethodDescriptor;

	public ProbeIdentification(String className, String methodName, String methodDescriptor)
	{
		fClassName = className;
		fMethodName = methodName;
		fMethodDescriptor = methodDescriptor;
	}

	public String getProbeClassName()
	{
		return fClassName;
	}

	/**
	 * The probed class's name with its package.
	 */
	public String getRuntimePackageAndClassName()
	{
		return fClassName;
	}

	/**
	 * The probed class's name with its package, as the portal's error tracer logs it.
	 */
	public String getRuntimeFullClassName()
	{
		return fClassName;
	}

	/**
	 * The probed class's name without its package.
	 */
	public String getRuntimeSimpleClassName()
	{
		// For "a.b.C", lastIndexOf gives 3 and the substring starts at 4, giving "C". A name
		// without a dot gives -1 + 1 = 0, which is the whole name.
		return fClassName.substring(fClassName.lastIndexOf('.') + 1);
	}

	public String getProbeMethodName()
	{
		return fMethodName;
	}

	public String getProbeMethodDescriptor()
	{
		return fMethodDescriptor;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof ProbeIdentification))
			return false;
		ProbeIdentification that = (ProbeIdentification) other;
		// All three parts must match, so an overload with another descriptor is a different probe.
		return fClassName.equals(that.fClassName) && fMethodName.equals(that.fMethodName)
			&& fMethodDescriptor.equals(that.fMethodDescriptor);
	}

	public int hashCode()
	{
		// Combines the three string hashes as ((c * 31) + m) * 31 + d, which is consistent with
		// equals.
		return (fClassName.hashCode() * 31 + fMethodName.hashCode()) * 31 + fMethodDescriptor.hashCode();
	}

	public String toString()
	{
		// Gives the class name, a dot, the method name and the descriptor, for example
		// "a.b.C.run(I)V".
		return fClassName + "." + fMethodName + fMethodDescriptor;
	}
}
