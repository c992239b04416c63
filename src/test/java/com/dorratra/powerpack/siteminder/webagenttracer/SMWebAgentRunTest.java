/*
 * Runs WebAgentHost in a child JVM under siteminder.properties with the trace threshold at zero.
 * The host sends one request per argument, each argument a user and a path separated by a colon.
 * Counts can fall into several intervals, so they are summed by the helper sum before comparison.
 * The transaction traces are then counted across the whole metrics file.
 */
package com.dorratra.powerpack.siteminder.webagenttracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in web agent sends three requests carrying sm-wa-perf-counters to the servlet in
 * embedded Tomcat under the agent with the shipped config/siteminder.properties, every request
 * traced: alice logs in, then is validated from the session cache, bob logs in; the second and
 * third requests find the resource in its cache.
 */
public class SMWebAgentRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void reportsOperationAndCacheMetricsAndTraces() throws Exception
	{
		// A threshold of zero makes every request long enough to be traced, so three traces are
		// expected.
		File profile = AgentRun.profile(fFolder.getRoot(), "siteminder.properties", "introscope.agent.siteminderwebagent.tracethreshold=0");
		// alice appears twice and bob once. That yields two logins and one validation, and a
		// resource cache miss on the first request only.
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.siteminder.WebAgentHost",
			"alice:/app/echo", "alice:/app/echo", "bob:/app/echo")
			.redirectErrorStream(true).redirectOutput(new File(fFolder.getRoot(), "host.out")).start();
		assertEquals(0, process.waitFor());
		List<String> lines = AgentRun.metrics(fFolder.getRoot());
		String all = String.join("\n", lines);

		// Every metric is under the agent's webhost_80 node.
		String prefix = "SiteMinder PowerPack|Web Agents|webhost_80|";
		// the requests may fall into more than one harvest interval
		assertEquals(all, 3, sum(lines, prefix + "Operations:Responses Per Interval"));
		assertEquals(all, 2, sum(lines, prefix + "Operations|Login:Responses Per Interval"));
		assertEquals(all, 1, sum(lines, prefix + "Operations|Validation:Responses Per Interval"));
		assertEquals(all, 2, sum(lines, prefix + "Caching|Resource:Hits Per Interval"));
		assertEquals(all, 1, sum(lines, prefix + "Caching|Resource:Misses Per Interval"));
		// The maximum cache size is a setting, not a count, so it is matched as a single line.
		assertTrue(all, lines.contains(prefix + "Caching|User Session:Max Cache Size (records) = 100"));
		// Only traces carrying a 36-character CorGUID of hex digits and dashes count. There must
		// be one per request.
		assertEquals(all, 3, Pattern.compile("Transaction Trace: SiteMinder\\|Web Agents\\|webhost_80 .*CorGUID=[0-9a-f-]{36}")
			.matcher(all).results().count());
	}

	/**
	 * Adds the value of every line that is exactly this metric followed by " = ". The + 3 skips
	 * that separator; for example, two Login lines ending in 1 sum to 2. A metric absent from the
	 * file sums to 0, and a value that is not a number throws NumberFormatException.
	 */
	private static long sum(List<String> lines, String metric)
	{
		long sum = 0;
		for (String line : lines)
			if (line.startsWith(metric + " = "))
				sum += Long.parseLong(line.substring(metric.length() + 3));
		return sum;
	}
}
