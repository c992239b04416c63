/*
 * Runs the CollectionHost class in a child JVM under the agent with a LeakHunter profile, then
 * reads back the metrics file and the LeakHunter log that the run left. The profile is written
 * into the temporary folder with a one-second harvest, a leak sensitivity of 10 and a log location
 * in that same folder. Because of this, everything the assertions inspect is read from fFolder
 * after the process has exited.
 */
package com.dorratra.introscope.agent.leakhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in host's growing list is reported by LeakHunter, in its metrics and its log file; its
 * map of steady size is not.
 */
public class LeakHunterRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void growingListIsReportedSteadyMapIsNot() throws Exception
	{
		// a shorter run than the README's: a harvest each second and a more sensitive leak detection
		File profile = AgentRun.profile(fFolder.getRoot(), "leakhunter.properties", "introscope.agent.metrics.intervalSeconds=1",
				"introscope.agent.leakhunter.leakSensitivity=10",
				"introscope.agent.leakhunter.logfile.location=" + new File(fFolder.getRoot(), "LeakHunter.log"));
		// Stderr is merged into stdout so one read holds everything the host printed, and that
		// text becomes the message of a failing assertion.
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.leakhunter.CollectionHost", "8")
				.redirectErrorStream(true).start();
		// Reading to the end of the stream before waitFor keeps the child from blocking on a full
		// output pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());

		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		List<String> log = Files.readAllLines(new File(fFolder.getRoot(), "LeakHunter.log").toPath());
		// Prefix of a reported collection's metric names: "main-", four digits, then #1; each
		// check below appends one attribute and value to it.
		String leak = "LeakHunter\\|main-[0-9]{4}#1:";
		assertTrue(output + metrics, metrics.stream().anyMatch(line -> line.matches(leak + "Collection Class = java.util.ArrayList")));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches(leak + "Currently Leaking = true")));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches(leak + "Field Name = standin.leakhunter.CollectionHost.sHistory")));
		// The HashMap held in sRecent keeps a steady size, so no metric line may name either of
		// them.
		assertTrue(metrics.toString(), metrics.stream().noneMatch(line -> line.contains("HashMap") || line.contains("sRecent")));
		// The log must hold exactly one line, the entry for the growing list.
		assertEquals(log.toString(), 1, log.size());
		assertTrue(log.toString(), log.get(0).matches(".* New potential leak main-[0-9]{4}#1: java.util.ArrayList, size [0-9]+, allocated in "
				+ "standin.leakhunter.CollectionHost.main.*, stored in standin.leakhunter.CollectionHost.sHistory"));
	}
}
