/*
 * Supplies what CommandLine prints for one option: the value prompt after its names and the help
 * text below.
 */
package com.dorratra.util.commandline;

/**
 * The help of one command-line option.
 */
public interface ISingleCommandHelpProvider
{
	/**
	 * What the option's value stands for, or null if it takes none.
	 */
	public String ISingleCommandHelpProvider_getArgumentPrompt();

	public String ISingleCommandHelpProvider_getHelpText();
}
