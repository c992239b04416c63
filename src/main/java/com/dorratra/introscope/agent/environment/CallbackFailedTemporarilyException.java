/*
 * A checked exception a callback throws to be asked again on a later heartbeat tick;
 * EnvironmentAdministrator does not report its message.
 */
package com.dorratra.introscope.agent.environment;

/**
 * The application server cannot tell yet; it is asked again later.
 */
public class CallbackFailedTemporarilyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CallbackFailedTemporarilyException(String message)
	{
		super(message);
	}
}
