/*
 * Keeps an ILocalizableMessage alongside the ordinary exception message. The first two
 * constructors fill that message with the message's toString, so logs show its key and arguments;
 * the third takes the plain text as given.
 */
package com.dorratra.util.text;

/**
 * A checked exception built from an ILocalizableMessage. Its plain message is the message's key
 * and arguments, for logs that have no localizer.
 */
public abstract class ALocalizableException extends Exception implements ILocalizableException
{
	private final ILocalizableMessage fMessage;

	protected ALocalizableException(ILocalizableMessage message)
	{
		// A null message gives the plain text "null" rather than failing.
		super(String.valueOf(message));
		fMessage = message;
	}

	protected ALocalizableException(ILocalizableMessage message, Throwable cause)
	{
		super(String.valueOf(message), cause);
		fMessage = message;
	}

	/**
	 * With a plain message of its own for the logs.
	 */
	protected ALocalizableException(String plainMessage, ILocalizableMessage message)
	{
		super(plainMessage);
		fMessage = message;
	}

	public ILocalizableMessage ILocalizableException_getLocalizableMessage()
	{
		return fMessage;
	}
}
