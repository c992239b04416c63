/*
 * Starts the WorkQueueHost class under the agent with the serial collector, sending all its output
 * to agent.log, and changes the profile while it runs. The test waits until the log shows a
 * service starting, then rewrites the profile with debug logging on. After the process exits, it
 * checks the metrics file for Agent Stats and GC Monitor lines. It also checks that the log holds
 * the property lines in sorted order and the switch to DEBUG.
 */
package com.dorratra.introscope.agent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in work-queue host under the agent with config/agent.properties, which names AgentStats,
 * the property dump and the GC Monitor as services: the Enterprise Manager stand-in's file gets the
 * Agent Stats and GC Monitor metrics (the monitor first sends 7.5 s after the start), the agent log
 * the sorted properties, and turning on introscope.agent.log.debug in the profile while the JVM runs
 * changes the log level.
 */
public class ServiceAdministratorTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void servicesNamedInTheProfileRunAndTheProfileIsHot() throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), "agent.properties", "introscope.agent.metrics.intervalSeconds=1");
		File log = new File(fFolder.getRoot(), "agent.log");

		// -XX:+UseSerialGC fixes the collector and pool names that the assertions expect: Copy,
		// MarkSweepCompact and Tenured Gen.
		Process process = AgentRun.java(fFolder.getRoot(), profile, List.of("-XX:+UseSerialGC"), System.getProperty("java.class.path"),
			"standin.jmx.WorkQueueHost", "12000").redirectErrorStream(true).redirectOutput(log).start();
		// the agent watches its profile once it starts its services
		for (int i = 0; i < 300 && !Files.readString(log.toPath()).contains("[INFO] [Agent] Service "); i++)
			Thread.sleep(100);
		// Polling gives up after 300 tries of 100 ms, about 30 s; the profile is then rewritten
		// with the same interval plus debug logging.
		AgentRun.profile(fFolder.getRoot(), "agent.properties", "introscope.agent.metrics.intervalSeconds=1", "introscope.agent.log.debug=true");
		// A modification time 2 s in the future makes the rewrite look newer than the first write,
		// even where file times are coarse.
		profile.setLastModified(System.currentTimeMillis() + 2000);
		assertEquals(0, process.waitFor());

		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.startsWith("Agent Stats:Build and Release = ")));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("Agent Stats:Metric Count = [1-9][0-9]*")));
		assertTrue(metrics.toString(), metrics.contains("GC Monitor|Collectors|MarkSweepCompact:Algorithm = MarkSweepCompact"));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("GC Monitor\\|Collectors\\|Copy:Collection Count = \\d+")));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.startsWith("GC Monitor|Memory Pools|Tenured Gen:Used (bytes) = ")));
		List<String> logLines = Files.readAllLines(log.toPath());
		// Each key lies between "] [Properties] " (15 characters) and the first '='; for example
		// "[INFO] [Agent] [Properties] java.vm.name=X" gives "java.vm.name".
		List<String> keys = new ArrayList<String>();
		for (String line : logLines)
			if (line.startsWith("[INFO] [Agent] [Properties] "))
				keys.add(line.substring(line.indexOf("] [Properties] ") + 15, line.indexOf('=')));
		assertTrue(logLines.toString(), keys.contains("java.vm.name") && keys.contains("introscope.ext.agent.metric.count"));
		List<String> sorted = new ArrayList<String>(keys);
		Collections.sort(sorted);
		// A sorted copy equal to the collected list shows that the properties were logged in key
		// order.
		assertEquals(sorted, keys);
		// This line appears only if the edited profile was picked up while the JVM was running.
		assertTrue(logLines.toString(), logLines.contains("[INFO] [Agent] Log level DEBUG"));
	}
}
