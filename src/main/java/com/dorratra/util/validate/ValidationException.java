/*
 * Wraps the failed condition as its localizable message. getRequiredCondition returns that same
 * object under a name that says what it means.
 */
package com.dorratra.util.validate;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when an object is not valid; the message states the condition it fails.
 */
public class ValidationException extends ALocalizableException
{
	public ValidationException(ILocalizableMessage requiredCondition)
	{
		super(requiredCondition);
	}

	public ILocalizableMessage getRequiredCondition()
	{
		return ILocalizableException_getLocalizableMessage();
	}
}
