/*
 * Runs TestJCA twice as a child JVM under the agent in one temporary folder, then reads the
 * metrics file the agent leaves there. The first run names a good server and must exit with 0; its
 * summed responses, its error lines and its transaction trace are checked. The metrics file is
 * then deleted, and the second run, on the bad server name, must exit non-zero; its error count
 * and its error snapshot are checked. The sum helper adds one metric's values over all reported
 * intervals, because a run can report in more than one interval.
 */
package com.dorratra.powerpack.sysview.ctgtracer.eci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * TestJCA runs under -javaagent with config/ctg.pbd and the profile config/ctg.properties, with
 * config/testClasses.config, against the stand-in gateway: once on a good CICS server, where every
 * flow is a backend named server|program, and once on a bad server name, which the gateway fails.
 */
public class GatewayFlowRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void testProgramsFlowThroughTheGatewayAndAFailedFlowIsAnError() throws Exception
	{
		// The profile and the copied class list both go into the folder root, which run() also
		// makes the child's working directory.
		File profileFile = AgentRun.profile(fFolder.getRoot(), "ctg.properties");
		Files.copy(new File("config/testClasses.config").toPath(), new File(fFolder.getRoot(), "testClasses.config").toPath());

		String output = run(profileFile, "C660IPIC", 0);
		assertTrue(output, output.contains("Assembled and ran 2 tests."));
		List<String> lines = AgentRun.metrics(fFolder.getRoot());
		String all = lines.toString();
		// 5 x 100 interactions, and 5 x 2 executes in transactions, each committed once
		assertEquals(all, 510, sum(lines, "C660IPIC|SLEEP02:Responses Per Interval = "));
		assertTrue(all, lines.stream().anyMatch(line -> line.matches("C660IPIC\\|SLEEP02:Average Response Time \\(ms\\) = \\d+")));
		assertEquals(all, 5, sum(lines, "C660IPIC|ECI_COMMIT:Responses Per Interval = "));
		// The pattern needs a count of 1 or more, so error lines that report 0 pass, and only a
		// real error in some interval fails the test.
		assertTrue(all, lines.stream().noneMatch(line -> line.matches("C660IPIC\\|.*:Errors Per Interval = [1-9]\\d*")));
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Transaction Trace: C660IPIC|SLEEP02 ")
			&& line.contains("CTG Server Name=C660IPIC, Program Name=SLEEP02, Transaction Name=CSMI")));

		// Deleted so that the error sum below counts only what the bad-server run reports.
		Files.delete(new File(fFolder.getRoot(), "metrics.txt").toPath());
		output = run(profileFile, "C660-IPIC", 1);
		// The failing run's output must show the gateway's return code, the same code the error
		// snapshot records.
		assertTrue(output, output.contains("return code -22"));
		lines = AgentRun.metrics(fFolder.getRoot());
		all = lines.toString();
		assertEquals(all, 1, sum(lines, "C660-IPIC|SLEEP02:Errors Per Interval = "));
		assertTrue(all, lines.stream().anyMatch(line -> line.startsWith("Error Snapshot: C660-IPIC|SLEEP02 ")
			&& line.contains("Return Code=-22") && line.contains("Trace Type=ErrorSnapshot")));
	}

	/**
	 * The values of a per-interval metric summed over the intervals.
	 */
	private static long sum(List<String> lines, String prefix)
	{
		// Each matching line's text after the prefix must be a whole number, or Long.parseLong
		// throws and the test fails; lines ending "= 300" and "= 210" sum to 510, and no matching
		// line gives 0.
		return lines.stream().filter(line -> line.startsWith(prefix)).mapToLong(line -> Long.parseLong(line.substring(prefix.length()))).sum();
	}

	/**
	 * The exit code is only tested as zero or non-zero, so any failing status satisfies a call
	 * given 1.
	 */
	private String run(File profileFile, String server, int exitCode) throws Exception
	{
		Process process = AgentRun.java(fFolder.getRoot(), profileFile, System.getProperty("java.class.path"),
			"com.dorratra.powerpack.sysview.test.ctg.TestJCA", "local:", "2006", server, "SLEEP02", "CSMI", "A31ICCS8")
			.directory(fFolder.getRoot()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe
		// while the test waits for it to exit; stderr is merged in, so failures show in the
		// assertion message.
		String output = new String(process.getInputStream().readAllBytes());
		if (exitCode == 0)
			assertEquals(output, 0, process.waitFor());
		else
			assertNotEquals(output, 0, process.waitFor());
		return output;
	}
}
