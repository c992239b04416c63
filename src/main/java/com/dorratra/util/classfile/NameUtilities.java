/*
 * String helpers that turn dotted class names into the slash form and find where the container and
 * package end, so callers can split a name without parsing it.
 */
package com.dorratra.util.classfile;

/**
 * Rules for class names held as plain strings. A container is written in brackets before the
 * package, as in [container]a/b/C; Java class names have none.
 */
public final class NameUtilities
{
	private NameUtilities()
	{
	}

	/** The internal form: the separators '.' become '/'. */
	public static String normalizeClassName(String className)
	{
		return className.replace('.', '/');
	}

	/** The index of the ']' that ends the container, or -1 when there is no container. */
	public static int findContainerEndIndex(String className)
	{
		if (!className.startsWith("["))
		{
			return -1;
		}
		return className.indexOf(']');
	}

	/** The index of the '/' between the package and the name, or -1 when there is no package. */
	public static int findPackageEndIndex(String className)
	{
		int packageEnd = className.lastIndexOf('/');
		// A '/' at or before the ']' lies inside the container and does not end a package. For
		// [x/y]C the last '/' is at 2, before the ']' at 4, so the result is -1.
		if (packageEnd <= findContainerEndIndex(className))
		{
			return -1;
		}
		return packageEnd;
	}
}
