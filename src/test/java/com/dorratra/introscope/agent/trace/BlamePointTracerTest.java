/*
 * Instruments the OrderHost class with ProbeBuilder and config/blame.pbd, runs the result under
 * the agent with argument 2, and checks the metrics file. For both the frontend and the backend it
 * expects three responses and one error per interval, nothing running or stalled, and an average
 * response time. It then expects three transaction traces, each nesting the backend inside the
 * frontend, and one error snapshot carrying an IllegalArgumentException.
 */
package com.dorratra.introscope.agent.trace;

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
 * The stand-in order host, instrumented offline by ProbeBuilder with config/blame.pbd, runs under
 * -javaagent with a transaction trace threshold of 0: the frontend (order desk) and the backend
 * (warehouse) leave their blame metrics, each order a transaction trace, and the order that throws
 * an error per interval on both and one error snapshot.
 */
public class BlamePointTracerTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void frontendAndBackendLeaveBlameMetricsTracesAndAnErrorSnapshot() throws Exception
	{
		File host = ProbeBuilderTest.hostClasses(fFolder.newFolder("host"), standin.blame.OrderHost.class);
		File instrumented = new File(fFolder.getRoot(), "instrumented");
		Object[] result = ProbeBuilderTest.run("-pbd", new File("config/blame.pbd").getAbsolutePath(), "-srcdir", host.getPath(),
				"-destdir", instrumented.getPath());
		// result[0] is ProbeBuilder's exit code; result[1] becomes the failure message if that
		// code is not 0.
		assertEquals(result[1].toString(), 0, result[0]);

		File profile = AgentRun.profile(fFolder.getRoot(), "agent.properties");

		// The instrumented folder precedes the test classpath, so the probed OrderHost is loaded
		// instead of the plain one.
		Process process = AgentRun.java(fFolder.getRoot(), profile, instrumented + File.pathSeparator + System.getProperty("java.class.path"),
				"standin.blame.OrderHost", "2").inheritIO().start();
		assertEquals(0, process.waitFor());

		List<String> lines = AgentRun.metrics(fFolder.getRoot());
		String all = lines.toString();
		for (String component : new String[] { "Frontends|Apps|OrderDesk", "Backends|Warehouse" })
		{
			assertTrue(all, lines.contains(component + ":Responses Per Interval = 3"));
			assertTrue(all, lines.contains(component + ":Errors Per Interval = 1"));
			// Zero concurrent invocations shows every call had returned when that harvest was
			// taken.
			assertTrue(all, lines.contains(component + ":Concurrent Invocations = 0"));
			assertTrue(all, lines.contains(component + ":Stall Count = 0"));
			// \\Q and \\E quote the component name, so its | characters match literally.
			assertTrue(all, lines.stream().anyMatch(line -> line.matches("\\Q" + component + "\\E:Average Response Time \\(ms\\) = \\d+")));
		}
		// One trace per order: each frontend trace holds its backend segment in brackets.
		assertEquals(all, 3, lines.stream().filter(line -> line.matches(
				"Transaction Trace: Frontends\\|Apps\\|OrderDesk start=\\d+ duration=\\d+ \\[Backends\\|Warehouse start=\\d+ duration=\\d+\\]")).count());
		// Exactly one error snapshot, for the failing order, recorded on the frontend.
		assertEquals(all, 1, lines.stream().filter(line -> line.startsWith("Error Snapshot: Frontends|Apps|OrderDesk")
				&& line.contains("{Trace Type=ErrorSnapshot}") && line.contains("Error Message=java.lang.IllegalArgumentException")).count());
	}
}
