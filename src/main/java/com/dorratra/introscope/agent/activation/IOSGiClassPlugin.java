/*
 * A plugin that supplies a raw Class for the agent to work with.
 */
package com.dorratra.introscope.agent.activation;

/**
 * A plugin that is a class the agent loads by name; it tells which class it is.
 */
public interface IOSGiClassPlugin extends IOSGiPlugin
{
	public Class getPluginClass();
}
