/*
 * Defines the two reentrancy levels as fixed instances that are compared by identity. forName maps
 * a directive's text to one of them, case-insensitively.
 */
package com.dorratra.introscope.agent.trace;

/**
 * Which nested calls a tracer factory leaves untraced. kNone traces every call; kInstance leaves
 * out a call while the same factory traces a call on the same object (or, for static methods and
 * constructors before they finish, on no object) further up the same thread.
 */
public final class ReentrancyLevel
{
	public static final ReentrancyLevel kNone = new ReentrancyLevel("none");
	public static final ReentrancyLevel kInstance = new ReentrancyLevel("instance");

	private final String fName;

	private ReentrancyLevel(String name)
	{
		fName = name;
	}

	/**
	 * The level of that name ("none" or "instance", in any case), or null.
	 */
	static ReentrancyLevel forName(String name)
	{
		// equalsIgnoreCase is false for null, so a null name falls through to null.
		if (kNone.fName.equalsIgnoreCase(name))
			return kNone;
		if (kInstance.fName.equalsIgnoreCase(name))
			return kInstance;
		return null;
	}

	public String toString()
	{
		return fName;
	}
}
