/*
 * Checked exception whose message names the metric already claimed; it adds no fields of its own.
 */
package com.dorratra.introscope.agent.stat;

/**
 * A metric name is already fed by another accumulator of its kind.
 */
public class AccumulatorAlreadyExistsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AccumulatorAlreadyExistsException(String metricName)
	{
		super("An accumulator already exists for the metric " + metricName); // $NON-NLS-1$
	}
}
