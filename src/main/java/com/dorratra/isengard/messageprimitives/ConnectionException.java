/*
 * A checked exception wrapping the cause of a failed call across the connection; its message comes
 * from that cause.
 */
package com.dorratra.isengard.messageprimitives;

/**
 * A call over the connection to the other side failed.
 */
public class ConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConnectionException(Throwable cause)
	{
		super(cause);
	}
}
