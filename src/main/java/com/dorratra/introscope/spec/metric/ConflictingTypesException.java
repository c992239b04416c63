/*
 * An ESEException subtype that adds no state and only passes its localizable message on.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * The metric is already known with another type.
 */
public class ConflictingTypesException extends ESEException
{
	private static final long serialVersionUID = 1L;

	public ConflictingTypesException(ILocalizableMessage message)
	{
		super(message);
	}
}
