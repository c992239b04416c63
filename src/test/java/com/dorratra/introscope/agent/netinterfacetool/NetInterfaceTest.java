/*
 * Runs NetInterface's main from the agent jar in a headless child JVM and inspects the HTML page
 * it prints. run gathers all output and requires exit status 1, which both the page run and the
 * error run give. The table test walks the rows after the header, and the second test compares the
 * whole output for a missing sub-networks file.
 */
package com.dorratra.introscope.agent.netinterfacetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.dorratra.introscope.agent.AgentRun;

public class NetInterfaceTest
{
	private static String run(List<String> args) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.awt.headless=true", "-cp", AgentRun.agentJar().getPath(), NetInterface.class.getName()));
		command.addAll(args);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		// The output is read a byte at a time until -1 (end of stream), then decoded as UTF-8 in
		// one go so no multibyte character is split.
		for (int b = in.read(); b != -1; b = in.read())
			out.write(b);
		// without a browser the page goes to the console and the run ends with status 1
		assertEquals(1, process.waitFor());
		return out.toString("UTF-8");
	}

	@Test
	public void tableListsTheHeaviestAddressFirstInBold() throws Exception
	{
		String page = run(List.of());
		assertTrue(page, page.endsWith("</table><p>IP family order: IPv4 first</p><p>Sub-networks file: the built-in table</p></body></html>"));
		// Splitting after the header row leaves the rest of the header in element 0, so the loop
		// starts at 1.
		String[] rows = page.substring(page.indexOf("</th></tr>")).split("<tr>");
		int previousWeight = Integer.MAX_VALUE;
		boolean loopbackSeen = false;
		for (int i = 1; i < rows.length; i++)
		{
			// Skipping 4 characters drops the row's leading "<td>"; limit -1 keeps trailing empty
			// cells, so a full row always yields exactly 14.
			String[] cells = rows[i].substring(4, rows[i].indexOf("</td></tr>")).split("</td><td>", -1);
			assertEquals(rows[i], 14, cells.length);
			// Only the first row, the heaviest, shows its address (cell 3) in bold.
			assertEquals(rows[i], i == 1, cells[3].startsWith("<b>"));
			// Cell 13 is the weight; each row's weight may not exceed the one before, and the
			// first is compared with Integer.MAX_VALUE.
			int weight = Integer.parseInt(cells[13]);
			assertTrue(page, weight <= previousWeight);
			previousWeight = weight;
			if (cells[3].equals("127.0.0.1"))
			{
				loopbackSeen = true;
				assertEquals("yes", cells[12]);
				assertEquals("no", cells[8]);
			}
		}
		assertTrue(page, loopbackSeen);
	}

	@Test
	public void missingSubNetworksFileIsReported() throws Exception
	{
		// With arguments "1" and a file that does not exist, the entire output is this one line,
		// ended by the platform line separator.
		assertEquals("[ERROR] [NetInterface] The sub-networks file no-such-file.txt cannot be found." + System.lineSeparator(),
				run(List.of("1", "no-such-file.txt")));
	}
}
