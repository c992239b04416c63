/*
 * Validates a class name text once and keeps its slash form. Every name string, equality and the
 * hash come from that form, so a.b.C and a/b/C give equal objects.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;

/**
 * A Java class name. It is read in the dotted form (a.b.C$D, [La.b.C;) or the internal form
 * (a/b/C$D, [La/b/C;); an array class is named by its descriptor. Java names have no container.
 */
public final class ClassName implements IClassName
{
	private final String fInternalName;
	private final String fNameString;

	private ClassName(String internalName, String nameString)
	{
		fInternalName = internalName;
		fNameString = nameString;
	}

	public static ClassName getClassName(String className) throws InvalidClassNameException
	{
		String internalName = className.replace('.', '/');
		if (internalName.startsWith("["))
		{
			// An array name is accepted only when a single descriptor spans the whole text, such
			// as [La/b/C; or [I. Its simple name is then the whole descriptor.
			if (ClassFileFieldDescriptor.findDescriptorEnd(internalName, 0) != internalName.length())
			{
				throw new InvalidClassNameException(className);
			}
			return new ClassName(internalName, internalName);
		}
		if (!ClassFileValidationUtilities.isQualifiedJavaName(internalName, '/'))
		{
			throw new InvalidClassNameException(className);
		}
		// The simple name is what follows the last '/', so a/b/C$D gives C$D. With no package,
		// lastIndexOf gives -1 and C stays C.
		return new ClassName(internalName, internalName.substring(internalName.lastIndexOf('/') + 1));
	}

	public String getReflectionFriendlyQualifiedNameString()
	{
		return fInternalName.replace('/', '.');
	}

	public String getPackageAndNameString()
	{
		return fInternalName;
	}

	public String getContainerAndPackageAndNameString()
	{
		return fInternalName;
	}

	public String getNameString()
	{
		return fNameString;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof ClassName && fInternalName.equals(((ClassName) obj).fInternalName);
	}

	public int hashCode()
	{
		return fInternalName.hashCode();
	}

	public String toString()
	{
		return fInternalName;
	}
}
