/*
 * Drives option parsing over a fixed argument array. parse takes each argument in turn and finds
 * the first registered parser that lists it. That parser may pull the following arguments as
 * values through consumeNextCommand. Both methods advance one shared cursor, so the parsers must
 * be set before parse is called.
 */
package com.dorratra.util.commandline;

import java.io.PrintWriter;

/**
 * Walks the arguments from left to right and hands each option to the parser that names it.
 * An argument no parser names fails the parse.
 */
public abstract class CommandLine
{
	private final String[] fArguments;
	/**
	 * Index of the next unread argument, shared by parse and consumeNextCommand.
	 */
	private int fNextArgument;
	private ICommandLineParser[] fParsers = new ICommandLineParser[0];

	protected CommandLine(String[] arguments)
	{
		fArguments = arguments;
	}

	public void setParsers(ICommandLineParser[] parsers)
	{
		fParsers = parsers;
	}

	/**
	 * @throws ParsingException with the argument as message when no parser handles it, or the
	 *         parser's own exception
	 */
	public void parse() throws ParsingException
	{
		// Resets the cursor, so calling parse again rereads from the first argument.
		fNextArgument = 0;
		while (fNextArgument < fArguments.length)
		{
			String command = fArguments[fNextArgument++];
			ICommandLineParser parser = findParser(command);
			if (parser == null)
			{
				throw new ParsingException(command);
			}
			// The parser may consume values here, which moves the cursor past them. For -destdir
			// out -v, the loop next sees -v.
			parser.ICommandLineParser_parseCommand(this, command);
		}
	}

	/**
	 * Takes the argument after the current option as its value.
	 *
	 * @throws ParsingException with the given message when no argument is left
	 */
	public String consumeNextCommand(String errorMessage) throws ParsingException
	{
		if (fNextArgument >= fArguments.length)
		{
			throw new ParsingException(errorMessage);
		}
		return fArguments[fNextArgument++];
	}

	/**
	 * Prints, for each parser that gives help, its option names and value prompt on one line and
	 * its help text indented on the next.
	 */
	public void iterateParserHelp(PrintWriter output)
	{
		for (int i = 0; i < fParsers.length; i++)
		{
			// Parsers without help are skipped. A parser with names -a and -b and prompt <dir>
			// prints "  -a, -b <dir>".
			if (fParsers[i] instanceof ISingleCommandHelpProvider)
			{
				ISingleCommandHelpProvider help = (ISingleCommandHelpProvider)fParsers[i];
				StringBuilder line = new StringBuilder("  ");
				String[] commands = fParsers[i].ICommandLineParser_getCommands();
				for (int j = 0; j < commands.length; j++)
				{
					if (j > 0)
					{
						line.append(", ");
					}
					line.append(commands[j]);
				}
				String prompt = help.ISingleCommandHelpProvider_getArgumentPrompt();
				if (prompt != null)
				{
					line.append(' ').append(prompt);
				}
				output.println(line.toString());
				output.println("      " + help.ISingleCommandHelpProvider_getHelpText());
			}
		}
	}

	private ICommandLineParser findParser(String command)
	{
		// Parsers are searched in array order, so when two list the same name the earlier one
		// always wins.
		for (int i = 0; i < fParsers.length; i++)
		{
			String[] commands = fParsers[i].ICommandLineParser_getCommands();
			for (int j = 0; j < commands.length; j++)
			{
				if (commands[j].equals(command))
				{
					return fParsers[i];
				}
			}
		}
		return null;
	}
}
