/*
 * Makes equal strings share one instance by interning them in the JVM string pool; s must not be
 * null, since intern is called on it.
 */
package com.dorratra.util.adt;

/**
 * Hands out one shared instance for each distinct value.
 */
public final class CanonicalObjectPool
{
	private CanonicalObjectPool()
	{
	}

	/**
	 * Returns the pooled string equal to s, so equal strings share one instance.
	 */
	public static String getCanonicalString(String s)
	{
		return s.intern();
	}
}
