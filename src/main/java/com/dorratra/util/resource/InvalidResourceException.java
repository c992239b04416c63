/*
 * Carries a localizable message, such as one naming the resolved path of a file that could not be
 * opened, so it can be shown in the user's language.
 */
package com.dorratra.util.resource;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a resource does not exist or cannot be used.
 */
public class InvalidResourceException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public InvalidResourceException(ILocalizableMessage message)
	{
		super(message);
	}
}
