/*
 * Adds no state to ESEException, so callers tell it apart from its siblings only by its type.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * A value of one metric type was given to a metric of another.
 */
public class IncompatibleTypesException extends ESEException
{
	private static final long serialVersionUID = 1L;

	public IncompatibleTypesException(ILocalizableMessage message)
	{
		super(message);
	}
}
