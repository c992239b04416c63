/*
 * Wraps a component array as a value: equality, hash and text all come from the array's contents,
 * so snapshots built from equal arrays act as the same map key. The array is kept as passed, so
 * changing it later changes the hash.
 */
package com.dorratra.introscope.stat.blame;

import java.util.Arrays;

/**
 * The blame stack at the moment a data point was taken: the components the thread was in,
 * outermost (the frontend) first. Data points are blamed on the frontend that led to them.
 */
public final class BlameStackSnapshot
{
	public static final BlameStackSnapshot kEmptyBlameStackSnapshot = new BlameStackSnapshot(new String[0]);

	private final String[] fComponents;

	public BlameStackSnapshot(String[] components)
	{
		fComponents = components;
	}

	/**
	 * The outermost component, or null for an empty snapshot.
	 */
	public String getFrontend()
	{
		// For components {"A", "B"}, returns "A".
		return (fComponents.length == 0) ? null : fComponents[0];
	}

	public boolean equals(Object other)
	{
		return other instanceof BlameStackSnapshot && Arrays.equals(fComponents, ((BlameStackSnapshot) other).fComponents);
	}

	public int hashCode()
	{
		return Arrays.hashCode(fComponents);
	}

	public String toString()
	{
		return Arrays.toString(fComponents);
	}
}
