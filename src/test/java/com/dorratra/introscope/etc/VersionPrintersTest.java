/*
 * Calls each printer's static main by reflection with standard output swapped for a buffer, then
 * matches what it printed. Output is restored after every call, so each printer's text is checked
 * on its own and later tests print normally.
 */
package com.dorratra.introscope.etc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VersionPrintersTest
{
	@Test
	public void eachPrinterPrintsItsNamesAndTheRelease() throws Exception
	{
		String[] printers = { "com.dorratra.introscope.agent.leakhunter.LeakHunterVersionPrinter",
			"com.dorratra.introscope.agent.platform.windows.WindowsPlatformMonitorVersionPrinter",
			"com.dorratra.introscope.agent.platform.hpux.HPUXPlatformMonitorVersionPrinter",
			"com.dorratra.introscope.autoprobe.loading.basic.BasicDirectiveLoaderVersionPrinter",
			"com.dorratra.introscope.autoprobe.inherit.InheritanceVersionPrinter" };
		// The original stream is kept so it can be put back after each printer.
		PrintStream out = System.out;
		for (String printer : printers)
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Autoflush makes every println reach the buffer before it is read.
			System.setOut(new PrintStream(buffer, true, "UTF-8"));
			try
			{
				// Cast to Object so the empty array is passed as main's single argument, not
				// spread out as the varargs array of invoke. The null target suits a static
				// method.
				Class.forName(printer).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			}
			finally
			{
				// Restoring in finally means a printer that throws still leaves System.out intact
				// for the rest of the run.
				System.setOut(out);
			}
			String text = buffer.toString(StandardCharsets.UTF_8);
			// a key without text would be printed as the key itself, with underscores
			assertTrue(printer + ": " + text, text.matches("[^_\\n]+ \\([^_\\n]+\\)\\R" + "Release 1\\.0 \\(Build 1\\)\\R"));
		}
	}
}
