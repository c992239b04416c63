/*
 * Prints a question to the console and loops, reading one line per round, until the answer starts
 * with one of the allowed option letters.
 */
package com.dorratra.util.commandline;

import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Asks the user on the console to choose one of a few option letters.
 */
public class CommandLinePrompt
{
	private final BufferedReader fInput;
	private final PrintWriter fOutput;
	private final IStringLocalizer fLocalizer;

	public CommandLinePrompt(InputStream input, PrintWriter output, IStringLocalizer localizer)
	{
		// Reads with the platform default charset, buffered so that whole lines can be taken.
		fInput = new BufferedReader(new InputStreamReader(input));
		fOutput = output;
		fLocalizer = localizer;
	}

	/**
	 * Prints the lines and reads answers until the first letter of one, lower-cased, is one of the
	 * options.
	 *
	 * @return the chosen option, or 0 when the input ends or cannot be read
	 */
	public char showPrompt(String[] lines, char[] options)
	{
		while (true)
		{
			for (int i = 0; i < lines.length; i++)
			{
				fOutput.println(lines[i]);
			}
			fOutput.flush();
			String answer;
			try
			{
				answer = fInput.readLine();
			}
			catch (IOException e)
			{
				return 0;
			}
			if (answer == null)
			{
				return 0;
			}
			answer = answer.trim();
			if (answer.length() > 0)
			{
				// Only the first character counts, and it is lower-cased first. Yes and y both
				// choose y, and an upper-case option letter can never be chosen.
				char choice = Character.toLowerCase(answer.charAt(0));
				for (int i = 0; i < options.length; i++)
				{
					if (options[i] == choice)
					{
						return choice;
					}
				}
			}
			// An empty or unmatched answer is reported and the whole prompt is printed again.
			fOutput.println(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Command_Line_Prompt_Invalid_Response", answer));
		}
	}
}
