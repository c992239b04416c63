package com.dorratra.introscope.gcmonitor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The GC Monitor run as its users run it: its main prints this JVM's collectors and pools, and as
 * a service of the agent, enabled in the profile, it sends them to the Enterprise Manager stand-in.
 */
public class GCMonitorAgentServiceTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/** The host: collects garbage and runs as long as its argument says, in milliseconds. */
	public static void main(String[] args) throws InterruptedException
	{
		System.gc();
		Thread.sleep(Long.parseLong(args[0]));
	}

	@Test
	public void mainPrintsTheCollectorsOfItsJvm() throws Exception
	{
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:+UseSerialGC", "-cp",
			System.getProperty("java.class.path"), GCMonitorAgentService.class.getName()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("GC Monitor|Collectors|Copy:Collection Count="));
		assertTrue(output, output.contains("GC Monitor|Memory Pools|Tenured Gen:Memory Type=HEAP"));
		assertTrue(output, output.matches("(?s).*\nIt took \\d+ ms\n"));
	}

	@Test
	public void enabledServiceSendsTheMetricsToTheEnterpriseManager() throws Exception
	{
		File profile = fFolder.newFile("agent.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.enterprisemanager.metricsFile=metrics.txt",
			"introscope.agent.metrics.intervalSeconds=1", "introscope.agent.gcmonitor.enable=true",
			"introscope.agent.extensions.plugins.service=com.dorratra.introscope.gcmonitor.agent.GCMonitorAgentService"));
		File log = new File(fFolder.getRoot(), "agent.log");

		Process process = AgentRun.java(fFolder.getRoot(), profile, List.of("-XX:+UseSerialGC"), System.getProperty("java.class.path"),
			GCMonitorAgentServiceTest.class.getName(), "9500").redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(0, process.waitFor());

		List<String> metrics = Files.readAllLines(new File(fFolder.getRoot(), "metrics.txt").toPath());
		assertTrue(metrics.toString(), metrics.contains("GC Monitor|Collectors|MarkSweepCompact:Algorithm = MarkSweepCompact"));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("GC Monitor\\|Collectors\\|MarkSweepCompact:Collection Count = [1-9]\\d*")));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.startsWith("GC Monitor|Memory Pools|Tenured Gen:Used (bytes) = ")));
	}
}
