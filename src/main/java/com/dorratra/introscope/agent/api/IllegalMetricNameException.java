/*
 * A checked exception; DataRecorderFactory passes the rejected metric name as its message and the
 * reason for the rejection as its cause.
 */
package com.dorratra.introscope.agent.api;

/**
 * A data recorder was asked for under a name that is no valid metric name.
 */
public class IllegalMetricNameException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IllegalMetricNameException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
