/*
 * Checked exception with a user-ready message; CommandLine throws it for unknown options and
 * missing values.
 */
package com.dorratra.util.commandline;

/**
 * Thrown when the command line cannot be parsed. The message is ready for the user: the
 * argument that was not understood, or the parser's own explanation.
 */
public class ParsingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParsingException(String message)
	{
		super(message);
	}
}
