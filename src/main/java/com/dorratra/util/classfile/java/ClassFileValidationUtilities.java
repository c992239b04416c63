/*
 * Checks names against the identifier character rules of Character, one segment at a time for
 * qualified names. The descriptor and name parsers in this package rely on it.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.InvalidIdentifierException;

/**
 * The identifier rules of the Java language, which class, package, method and field names follow.
 */
public final class ClassFileValidationUtilities
{
	private ClassFileValidationUtilities()
	{
	}

	public static void validateCoreJavaIdentifier(String identifier) throws InvalidIdentifierException
	{
		if (!isCoreJavaIdentifier(identifier))
		{
			throw new InvalidIdentifierException(identifier);
		}
	}

	static boolean isCoreJavaIdentifier(String identifier)
	{
		// The empty string is refused. A keyword such as int passes, since only character classes
		// are tested.
		if (identifier.length() == 0 || !Character.isJavaIdentifierStart(identifier.charAt(0)))
		{
			return false;
		}
		for (int i = 1; i < identifier.length(); i++)
		{
			if (!Character.isJavaIdentifierPart(identifier.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	/** True for identifiers joined by single separators, such as a/b/C for the separator '/'. */
	static boolean isQualifiedJavaName(String name, char separator)
	{
		int start = 0;
		while (true)
		{
			// Each piece between separators must itself be an identifier, so a//b or a trailing
			// separator, as in a/, leaves an empty piece and fails.
			int end = name.indexOf(separator, start);
			if (end < 0)
			{
				return isCoreJavaIdentifier(name.substring(start));
			}
			if (!isCoreJavaIdentifier(name.substring(start, end)))
			{
				return false;
			}
			start = end + 1;
		}
	}
}
