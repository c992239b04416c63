/*
 * Compares names from directives with names of compiled code, letting a pattern leave out a
 * container or a method signature to widen the match.
 */
package com.dorratra.util.classfile;

/**
 * Matching of directive names against the names of the classes and methods compiled.
 */
public final class ClassFileUtilities
{
	private ClassFileUtilities()
	{
	}

	/**
	 * True when the names are equal; a pattern without a container matches the candidate in any
	 * container.
	 */
	public static boolean looselyMatches(IClassName pattern, IClassName candidate)
	{
		String patternString = pattern.getContainerAndPackageAndNameString();
		// Equal strings mean the pattern names no container, so only package and name are
		// compared: "a/b/C" then matches a/b/C in any container.
		if (patternString.equals(pattern.getPackageAndNameString()))
		{
			return patternString.equals(candidate.getPackageAndNameString());
		}
		return patternString.equals(candidate.getContainerAndPackageAndNameString());
	}

	/**
	 * True when the names are equal; a pattern without a signature matches the candidate whatever
	 * its signature.
	 */
	public static boolean looselyMatches(IMethodName pattern, IMethodName candidate)
	{
		if (!pattern.getNameString().equals(candidate.getNameString()))
		{
			return false;
		}
		// Names must be equal first; then a null signature in the pattern matches any overload,
		// otherwise name and signature must match exactly.
		return pattern.getSignature() == null || pattern.getNameAndSignatureString().equals(candidate.getNameAndSignatureString());
	}

	/** The name without its container, the form in which skip lists name an element. */
	public static String filterForClasses(String className)
	{
		// Keeps what follows the index findContainerEndIndex returns; an index of -1 keeps the
		// whole name.
		return className.substring(NameUtilities.findContainerEndIndex(className) + 1);
	}
}
