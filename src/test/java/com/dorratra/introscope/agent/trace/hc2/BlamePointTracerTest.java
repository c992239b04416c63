/*
 * Repeats the first blame tracer checks with the hc2 probes. runHost instruments the OrderHost
 * class with config/blame-hc2.pbd, runs it under the agent with the hc2.properties profile and
 * argument 2, and returns the lines of metrics.txt. The test expects the same per-component
 * counts, three nested transaction traces and one error snapshot as the other blame test.
 */
package com.dorratra.introscope.agent.trace.hc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;
import com.dorratra.introscope.probebuilder.ProbeBuilderTest;

/**
 * The stand-in order host, instrumented offline with config/blame-hc2.pbd, runs under -javaagent with
 * config/hc2.properties:
 * in the non-old mode the hc2 blame points leave the blame metrics, transaction traces and error
 * snapshot of the first version.
 */
public class BlamePointTracerTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	private List<String> runHost() throws Exception
	{
		File host = ProbeBuilderTest.hostClasses(fFolder.newFolder("host"), standin.blame.OrderHost.class);
		File instrumented = new File(fFolder.getRoot(), "instrumented");
		Object[] result = ProbeBuilderTest.run("-pbd", new File("config/blame-hc2.pbd").getAbsolutePath(), "-srcdir", host.getPath(),
				"-destdir", instrumented.getPath());
		// result[0] is ProbeBuilder's exit code; result[1] is shown as the message when it is not
		// 0.
		assertEquals(result[1].toString(), 0, result[0]);

		File profile = AgentRun.profile(fFolder.getRoot(), "hc2.properties");

		// The instrumented classes come first on the classpath, so they replace the plain
		// OrderHost.
		Process process = AgentRun.java(fFolder.getRoot(), profile, instrumented + File.pathSeparator + System.getProperty("java.class.path"),
				"standin.blame.OrderHost", "2").inheritIO().start();
		assertEquals(0, process.waitFor());
		// The metrics are read straight from metrics.txt in the temporary folder once the host has
		// exited.
		return Files.readAllLines(new File(fFolder.getRoot(), "metrics.txt").toPath());
	}

	@Test
	public void inNonOldModeTheHc2BlamePointsLeaveTheBlameMetricsTracesAndErrorSnapshot() throws Exception
	{
		List<String> lines = runHost();
		String all = lines.toString();
		for (String component : new String[] { "Frontends|Apps|OrderDesk", "Backends|Warehouse" })
		{
			// Three orders give three responses on each component, and one of them fails.
			assertTrue(all, lines.contains(component + ":Responses Per Interval = 3"));
			assertTrue(all, lines.contains(component + ":Errors Per Interval = 1"));
			// Zero concurrent invocations and no stalls mean every call had completed when the
			// harvest was written.
			assertTrue(all, lines.contains(component + ":Concurrent Invocations = 0"));
			assertTrue(all, lines.contains(component + ":Stall Count = 0"));
			// \\Q and \\E make the | characters in the component name literal in the pattern.
			assertTrue(all, lines.stream().anyMatch(line -> line.matches("\\Q" + component + "\\E:Average Response Time \\(ms\\) = \\d+")));
		}
		// Each of the three traces must show the backend segment nested in brackets inside the
		// frontend trace.
		assertEquals(all, 3, lines.stream().filter(line -> line.matches(
				"Transaction Trace: Frontends\\|Apps\\|OrderDesk start=\\d+ duration=\\d+ \\[Backends\\|Warehouse start=\\d+ duration=\\d+\\]")).count());
		// Only the failing order leaves an error snapshot, and it names the
		// IllegalArgumentException.
		assertEquals(all, 1, lines.stream().filter(line -> line.startsWith("Error Snapshot: Frontends|Apps|OrderDesk")
				&& line.contains("{Trace Type=ErrorSnapshot}") && line.contains("Error Message=java.lang.IllegalArgumentException")).count());
	}
}
