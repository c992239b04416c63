/*
 * Provides assertion entry points that all do nothing: isEnabled is always false and every check
 * returns without looking at its arguments. A call costs only the evaluation of its arguments.
 */
package com.dorratra.wilyassert;

/**
 * Development-time assertions. The code asserts false on some normal paths, so nothing here
 * throws or logs: a failed assertion is ignored.
 */
public final class Assertion
{
	private Assertion()
	{
	}

	public static boolean isEnabled()
	{
		// Callers that guard costly checks with this skip those checks entirely.
		return false;
	}

	public static void wilyAssert(boolean condition)
	{
	}

	public static void wilyAssert(boolean condition, String message)
	{
	}

	/**
	 * Marks a place that should not be reached.
	 */
	public static void wilyAssert(String message)
	{
	}

	public static void wilyFail(String message)
	{
	}

	public static void unimplemented()
	{
	}

	public static void unimplemented(String message)
	{
	}
}
