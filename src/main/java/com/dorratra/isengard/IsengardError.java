/*
 * A serializable holder of one message string, which toString returns as given, so ThreadDumpError
 * prints it unchanged.
 */
package com.dorratra.isengard;

import java.io.Serializable;

/**
 * An error one side of the connection reports to the other, as a message.
 */
public class IsengardError implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fMessage;

	public IsengardError(String message)
	{
		fMessage = message;
	}

	public String toString()
	{
		return fMessage;
	}
}
