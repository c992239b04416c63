/*
 * Thrown by the AgentMetric and AgentMetricPrefix checks, carrying a localizable message that
 * names the rejected string.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * The metric name is not of the form "Resource|...|Resource:Attribute".
 */
public class BadlyFormedNameException extends ESEException
{
	private static final long serialVersionUID = 1L;

	public BadlyFormedNameException(ILocalizableMessage message)
	{
		super(message);
	}
}
