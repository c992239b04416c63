/*
 * Wraps a component name as a frame handed to features; their only view of it is toString, which
 * gives the name back unchanged.
 */
package com.dorratra.introscope.agent.blamestackfeature;

/**
 * A frame of a blame stack that features see: the component it stands for.
 */
public final class BlameStackFeatureStackEntry
{
	private final String fComponent;

	public BlameStackFeatureStackEntry(String component)
	{
		fComponent = component;
	}

	public String toString()
	{
		return fComponent;
	}
}
