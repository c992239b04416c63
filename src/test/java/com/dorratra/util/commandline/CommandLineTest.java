package com.dorratra.util.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CommandLineTest
{
	/**
	 * Like the probe builder's file options: one value, given at most once.
	 */
	private static final class DestinationParser extends ACommandLineParser
	{
		String fValue;

		DestinationParser()
		{
			super(new String[] { "-destdir", "-dd" });
		}

		public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) throws ParsingException
		{
			String value = commandLine.consumeNextCommand(currentCommand + " needs a value");
			if (fValue != null)
			{
				throwParsingException(currentCommand + " may be given only once");
			}
			fValue = value;
		}

		public String ISingleCommandHelpProvider_getHelpText()
		{
			return "destination";
		}
	}

	private static DestinationParser parse(String... args) throws ParsingException
	{
		DestinationParser parser = new DestinationParser();
		CommandLine line = new CommandLine(args)
		{
		};
		line.setParsers(new ICommandLineParser[] { parser });
		line.parse();
		return parser;
	}

	private static String parseFailure(String... args)
	{
		try
		{
			parse(args);
		}
		catch (ParsingException e)
		{
			return e.getMessage();
		}
		fail("no ParsingException");
		return null;
	}

	@Test
	public void valueIsTakenFromTheNextArgument() throws ParsingException
	{
		assertEquals("out", parse("-dd", "out").fValue);
	}

	@Test
	public void valueFlagGivenTwiceUnderEitherAliasFails()
	{
		assertEquals("-destdir may be given only once", parseFailure("-dd", "a", "-destdir", "b"));
	}

	@Test
	public void unknownFlagFailsWithTheFlagAsMessage()
	{
		assertEquals("-srcjar", parseFailure("-dd", "a", "-srcjar", "x.jar"));
	}

	@Test
	public void missingValueFailsWithTheParsersMessage()
	{
		assertEquals("-dd needs a value", parseFailure("-dd"));
	}
}
