/*
 * Adds nothing to ESEException but its type, which lets callers catch this case alone.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * No metric of that name is known.
 */
public class MetricNotFoundException extends ESEException
{
	private static final long serialVersionUID = 1L;

	public MetricNotFoundException(ILocalizableMessage message)
	{
		super(message);
	}
}
