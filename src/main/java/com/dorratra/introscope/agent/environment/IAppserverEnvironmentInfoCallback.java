/*
 * Polled by EnvironmentAdministrator until it returns a non-blank name or throws the permanent
 * exception; a blank result or the temporary exception means it is asked again.
 */
package com.dorratra.introscope.agent.environment;

/**
 * Told by an application-server extension: what the server says the agent is called.
 */
public interface IAppserverEnvironmentInfoCallback
{
	public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException,
		CallbackFailedPermanentlyException;
}
