package com.dorratra.soaextension.webmethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in Integration Server runs once under the agent with config/webmethods.pbd, the profile
 * config/webmethods.properties and the extension's config/wmExtension.config beside it: the
 * service, business-process, web-service, Trading Networks and error metrics reach the Enterprise
 * Manager stand-in, the outbound HTTP request carries the CorID the inbound one brought, and each
 * outermost service is a node of the cross-process map, sent as boundary-only transaction data.
 */
public class WebMethodsRunTest
{
	@ClassRule
	public static TemporaryFolder sFolder = new TemporaryFolder();

	private static String sOutput;
	private static List<String> sLines;

	@BeforeClass
	public static void runHost() throws Exception
	{
		File profileFile = AgentRun.profile(sFolder.getRoot(), "webmethods.properties");
		Files.copy(new File("config/wmExtension.config").toPath(), new File(sFolder.getRoot(), "wmExtension.config").toPath());

		Process process = AgentRun.java(sFolder.getRoot(), profileFile, System.getProperty("java.class.path"), "standin.wm.IntegrationServerHost",
			"order-4711;1").redirectErrorStream(true).start();
		sOutput = new String(process.getInputStream().readAllBytes());
		assertEquals(sOutput, 0, process.waitFor());
		sLines = AgentRun.metrics(sFolder.getRoot());
	}

	@Test
	public void tracersLeaveTheirMetricsAndTheCorIdPassesThrough()
	{
		assertTrue(sOutput, sOutput.contains("Outbound CorID: order-4711;"));
		assertTrue(sOutput, sOutput.contains("ServiceFilter::Got filter as:wm\\..*"));
		assertFalse(sOutput, sOutput.contains("No Config file exists"));
		String all = sLines.toString();
		assertTrue(all, sLines.contains("WebMethods|Trading Networks|Service Execution Tasks|run:Responses Per Interval = 3"));
		assertTrue(all, sLines.contains("WebMethods|Trading Networks|Service Execution Tasks:Tasks Completed  Per Interval = 3"));
		assertTrue(all, sLines.contains("WebMethods|Services:Responses Per Interval = 7"));
		assertTrue(all, sLines.contains("WebMethods|Services:Errors Per Interval = 2"));
		assertTrue(all, sLines.contains("WebMethods|Service Errors:Errors Per Interval = 2"));
		assertTrue(all, sLines.stream().anyMatch(line -> line.startsWith("Boundary Only Transaction Data: WebMethods|Services ")
			&& line.contains("NodeType=Service")));
	}

	@Test
	public void eachProcessIsCountedOnceWithItsStepsAndResponseTime()
	{
		String all = sLines.toString();
		for (String step : new String[] { "Receive", "Ship" })
		{
			String component = "Business Processes|OrderProcess|" + step;
			assertTrue(all, sLines.contains(component + ":Responses Per Interval = 3"));
			assertTrue(all, sLines.contains(component + ":Concurrent Invocations = 0"));
			assertTrue(all, sLines.stream().anyMatch(line -> line.matches("\\Q" + component + "\\E:Average Response Time \\(ms\\) = \\d+")));
		}
		assertTrue(all, sLines.contains("Business Processes|OrderProcess:Responses Per Interval = 3"));
		assertTrue(all, sLines.stream().anyMatch(line -> line.matches("Business Processes\\|OrderProcess:Average Response Time \\(ms\\) = \\d+")));
		assertTrue(all, sLines.contains("Business Processes|OrderProcess:Suspends Per Interval = 1"));
		assertTrue(all, sLines.contains("Business Processes|OrderProcess:Resumes Per Interval = 1"));
		assertFalse(sOutput, sOutput.contains("ART is not posted"));
	}

	@Test
	public void webServiceCallsLeaveProviderAndConsumerMetrics()
	{
		assertTrue(sOutput, sOutput.contains("Web service getStatus of order 4799: SOAP fault no order 4799"));
		String all = sLines.toString();
		for (String side : new String[] { "Provider", "Consumer" })
		{
			assertTrue(all, sLines.contains("WebMethods|Web Services|" + side + ":Responses Per Interval = 2"));
			assertTrue(all, sLines.stream().anyMatch(line -> line.matches("WebMethods\\|Web Services\\|" + side + ":Average Response Time \\(ms\\) = \\d+")));
		}
		assertTrue(all, sLines.contains("WebMethods|Web Services|Provider:SOAP Faults Per Interval = 1"));
		assertTrue(all, sLines.contains("WebMethods|Web Services|Consumer|urn_orders|getStatus:SOAP Faults Per Interval = 1"));
	}
}
