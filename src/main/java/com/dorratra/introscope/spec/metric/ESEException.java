/*
 * Common base of the metric exceptions, so callers can catch all four at once; the localizable
 * message is handed to ALocalizableException.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A metric could not be had or used: its name is badly formed, it is known with another type, or
 * it does not exist.
 */
public class ESEException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public ESEException(ILocalizableMessage message)
	{
		super(message);
	}
}
