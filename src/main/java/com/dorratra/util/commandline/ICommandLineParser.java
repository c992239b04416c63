package com.dorratra.util.commandline;

/**
 * Handles the options of one command-line setting.
 */
public interface ICommandLineParser
{
	/**
	 * The option names this parser handles, for example "-destdir".
	 */
	public String[] ICommandLineParser_getCommands();

	/**
	 * Handles one occurrence of an option; an option that takes a value consumes it from the
	 * command line.
	 */
	public void ICommandLineParser_parseCommand(CommandLine commandLine, String currentCommand) throws ParsingException;
}
