package com.dorratra.soaextension.webmethods;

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
 * The stand-in Integration Server runs under the agent with config/webmethods.pbd: the service,
 * business-process, Trading Networks and error metrics reach the Enterprise Manager stand-in, and
 * the outbound HTTP request carries the CorID the inbound one brought; each outermost service is a
 * node of the cross-process map, sent as boundary-only transaction data.
 */
public class WebMethodsRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void tracersLeaveTheirMetricsAndTheCorIdPassesThrough() throws Exception
	{
		File profile = fFolder.newFile("agent.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.enterprisemanager.metricsFile=em.txt", "introscope.autoprobe.enable=true",
			"introscope.autoprobe.directivesFile=" + new File("config/webmethods.pbd").getAbsolutePath(), "introscope.autoprobe.logfile=autoprobe.log"));
		File out = new File(fFolder.getRoot(), "out.txt");

		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.wm.IntegrationServerHost",
			"order-4711;1").redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(0, process.waitFor());

		String output = Files.readString(out.toPath());
		assertTrue(output, output.contains("Outbound CorID: order-4711;"));
		List<String> lines = Files.readAllLines(new File(fFolder.getRoot(), "em.txt").toPath());
		String all = lines.toString();
		for (String step : new String[] { "Receive", "Ship" })
		{
			String component = "Business Processes|OrderProcess|" + step;
			assertTrue(all, lines.contains(component + ":Responses Per Interval = 1"));
			assertTrue(all, lines.contains(component + ":Concurrent Invocations = 0"));
			assertTrue(all, lines.stream().anyMatch(line -> line.matches("\\Q" + component + "\\E:Average Response Time \\(ms\\) = \\d+")));
		}
		assertTrue(all, lines.contains("Business Processes|OrderProcess:Responses Per Interval = 1"));
		assertTrue(all, lines.contains("WebMethods|Trading Networks|Service Execution Tasks|run:Responses Per Interval = 1"));
		assertTrue(all, lines.contains("WebMethods|Trading Networks|Service Execution Tasks:Tasks Completed  Per Interval = 1"));
		assertTrue(all, lines.contains("WebMethods|Services:Responses Per Interval = 2"));
		assertTrue(all, lines.contains("WebMethods|Services:Errors Per Interval = 1"));
		assertTrue(all, lines.contains("WebMethods|Service Errors:Errors Per Interval = 1"));
		assertEquals(all, 2, lines.stream().filter(line -> line.startsWith("Boundary Only Transaction Data: WebMethods|Services ")
			&& line.contains("NodeType=Service")).count());
	}
}
