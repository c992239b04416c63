/*
 * A checked exception carrying a message about the missing endpoint of a message.
 */
package com.dorratra.isengard.messageprimitives.pipe;

/**
 * The other side's endpoint of a message is not there.
 */
public class EndpointNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EndpointNotFoundException(String message)
	{
		super(message);
	}
}
