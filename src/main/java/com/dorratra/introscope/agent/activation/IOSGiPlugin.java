/*
 * The root plugin type; the only thing every plugin supplies is its name.
 */
package com.dorratra.introscope.agent.activation;

/**
 * A part of the agent that an OSGi container, or the agent itself, can start.
 */
public interface IOSGiPlugin
{
	public String getName();
}
