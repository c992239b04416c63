/*
 * Checked exception that DateParser throws, with the text quoted, when no format accepts it.
 */
package com.dorratra.util.datetime;

/**
 * Thrown when a text is not a date; the message is ready for the user.
 */
public class DateFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DateFormatException(String message)
	{
		super(message);
	}
}
