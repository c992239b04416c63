/*
 * Folds one value at a time into a running int hash; each result is the seed of the next call, and
 * overflow simply wraps.
 */
package com.dorratra.util;

/**
 * Builds hash codes field by field: each step gives 31 * seed + the hash of the value.
 */
public final class HashCodeUtils
{
	private static final int kPrime = 31;

	private HashCodeUtils()
	{
	}

	public static int accumulateHashCode(int seed, int value)
	{
		return kPrime * seed + value;
	}

	public static int accumulateHashCode(int seed, long value)
	{
		// The long is folded to an int by xoring its high and low halves, as Long.hashCode does;
		// seed 1 and value 5 give 36.
		return kPrime * seed + (int) (value ^ (value >>> 32));
	}

	public static int accumulateHashCode(int seed, boolean value)
	{
		return kPrime * seed + (value ? 1 : 0);
	}

	public static int accumulateHashCode(int seed, Object value)
	{
		return kPrime * seed + (value == null ? 0 : value.hashCode());
	}

	/**
	 * For values that may be null.
	 */
	public static int unsafeAccumulateHashCode(int seed, Object value)
	{
		return accumulateHashCode(seed, value);
	}
}
