package com.dorratra.introscope.agent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * A JVM under the agent whose profile names AgentStats and the property dump as services: the
 * Enterprise Manager stand-in's file gets the Agent Stats metrics, the agent log the sorted
 * properties, and turning on introscope.agent.log.debug in the profile while the JVM runs changes
 * the log level.
 */
public class ServiceAdministratorTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/** The host: runs as long as its argument says, in milliseconds. */
	public static void main(String[] args) throws InterruptedException
	{
		Thread.sleep(Long.parseLong(args[0]));
	}

	@Test
	public void servicesNamedInTheProfileRunAndTheProfileIsHot() throws Exception
	{
		File profile = fFolder.newFile("agent.properties");
		List<String> lines = new ArrayList<String>(List.of("introscope.agent.enterprisemanager.metricsFile=metrics.txt",
			"introscope.agent.metrics.intervalSeconds=1", "introscope.ext.agent.metric.count=true",
			"introscope.agent.extensions.plugins.service=com.dorratra.introscope.agent.ext.agentstats.AgentStats,"
				+ "com.dorratra.introscope.ext.dumpproperties.AgentService"));
		Files.write(profile.toPath(), lines);
		File log = new File(fFolder.getRoot(), "agent.log");

		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), ServiceAdministratorTest.class.getName(),
			"7000").redirectErrorStream(true).redirectOutput(log).start();
		Thread.sleep(2500);
		lines.add("introscope.agent.log.debug=true");
		Files.write(profile.toPath(), lines);
		profile.setLastModified(System.currentTimeMillis() + 2000);
		assertEquals(0, process.waitFor());

		List<String> metrics = Files.readAllLines(new File(fFolder.getRoot(), "metrics.txt").toPath());
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.startsWith("Agent Stats:Build and Release = ")));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("Agent Stats:Metric Count = [1-9][0-9]*")));
		List<String> logLines = Files.readAllLines(log.toPath());
		List<String> keys = new ArrayList<String>();
		for (String line : logLines)
			if (line.startsWith("[INFO] [Agent] [Properties] "))
				keys.add(line.substring(line.indexOf("] [Properties] ") + 15, line.indexOf('=')));
		assertTrue(logLines.toString(), keys.contains("java.vm.name") && keys.contains("introscope.ext.agent.metric.count"));
		List<String> sorted = new ArrayList<String>(keys);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, keys);
		assertTrue(logLines.toString(), logLines.contains("[INFO] [Agent] Log level DEBUG"));
	}
}
