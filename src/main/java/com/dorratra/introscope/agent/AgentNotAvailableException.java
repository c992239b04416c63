/*
 * Thrown by AgentShim.getAgent while no agent has been set.
 */
package com.dorratra.introscope.agent;

/**
 * No agent runs in this process, or it has not started yet.
 */
public class AgentNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;
}
