/*
 * A checked exception a callback throws to make EnvironmentAdministrator stop asking it for good,
 * after a warning that carries this message.
 */
package com.dorratra.introscope.agent.environment;

/**
 * The application server will never tell; it is not asked again.
 */
public class CallbackFailedPermanentlyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CallbackFailedPermanentlyException(String message)
	{
		super(message);
	}
}
