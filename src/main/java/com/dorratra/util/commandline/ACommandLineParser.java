/*
 * Base for option parsers that stores the option names given at construction and returns them
 * unchanged. Subclasses supply the parsing and the help text.
 */
package com.dorratra.util.commandline;

/**
 * A parser for a fixed set of option names, with help. By default the option takes no value.
 */
public abstract class ACommandLineParser implements ICommandLineParser, ISingleCommandHelpProvider
{
	private final String[] fCommands;

	protected ACommandLineParser(String[] commands)
	{
		fCommands = commands;
	}

	public String[] ICommandLineParser_getCommands()
	{
		return fCommands;
	}

	public String ISingleCommandHelpProvider_getArgumentPrompt()
	{
		// Null tells the help listing to print no value prompt after the names.
		return null;
	}

	protected void throwParsingException(String message) throws ParsingException
	{
		throw new ParsingException(message);
	}
}
