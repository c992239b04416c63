/*
 * Runs the host three times in @BeforeClass, each in its own folder within the class folder:
 * IntegrationServerHost with one CorID, the same host with one more argument, and FirstStepFails.
 * Each run must exit with 0 and log no "Exception". The first run's output and all three runs'
 * metrics are kept in static fields that the tests only read. The tests compare whole metric
 * lines, so each expected count must appear as the value on a single interval line.
 */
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
import standin.wm.IntegrationServerHost;
import standin.wm.OrderProcess;

/**
 * The stand-in Integration Server runs under the agent with config/webmethods.pbd, the profile
 * config/webmethods.properties and the extension's config/wmExtension.config beside it: the
 * service, business-process, web-service, Trading Networks and error metrics reach the Enterprise
 * Manager stand-in, the outbound HTTP request carries the CorID the inbound one brought, and each
 * outermost service is a node of the cross-process map, sent as boundary-only transaction data.
 * It runs again with every order paid at once, so that no process is suspended, and each process
 * is counted with its steps in both runs; a third run, FirstStepFails, has each process report its
 * own time. No run logs an exception.
 */
public class WebMethodsRunTest
{
	/**
	 * A class rule, so the folder exists before runHost and is deleted after the last test.
	 */
	@ClassRule
	public static TemporaryFolder sFolder = new TemporaryFolder();

	private static String sOutput;
	private static List<String> sLines;
	/** The metrics of a run in which every order brings its payment at once. */
	private static List<String> sPaidLines;
	/** The metrics of FirstStepFails's run. */
	private static List<String> sFailedLines;

	@BeforeClass
	public static void runHost() throws Exception
	{
		// The first run uses the folder root, and its metrics are read before the subfolders are
		// added.
		sOutput = run(sFolder.getRoot(), "standin.wm.IntegrationServerHost", "order-4711;1");
		sLines = AgentRun.metrics(sFolder.getRoot());
		// The extra "card" argument is the only difference from the first run.
		run(sFolder.newFolder("paid"), "standin.wm.IntegrationServerHost", "order-4711;1", "card");
		sPaidLines = AgentRun.metrics(new File(sFolder.getRoot(), "paid"));
		// Run by class name: the child's classpath is the test's, so this nested class is found
		// there.
		run(sFolder.newFolder("failed"), FirstStepFails.class.getName());
		sFailedLines = AgentRun.metrics(new File(sFolder.getRoot(), "failed"));
	}

	/**
	 * On one thread, an order paid at once, then, a second later, an order with no order number,
	 * whose first step fails.
	 */
	public static class FirstStepFails
	{
		public static void main(String[] args) throws Exception
		{
			OrderProcess.start(IntegrationServerHost.order("a1", "card"));
			Thread.sleep(1000);
			OrderProcess.start(IntegrationServerHost.order(null, "card"));
		}
	}

	/**
	 * Copies the extension config beside the profile. Files.copy throws if that file already
	 * exists, so each folder holds only one run.
	 */
	private static String run(File folder, String... mainAndArgs) throws Exception
	{
		File profileFile = AgentRun.profile(folder, "webmethods.properties");
		Files.copy(new File("config/wmExtension.config").toPath(), new File(folder, "wmExtension.config").toPath());

		Process process = AgentRun.java(folder, profileFile, System.getProperty("java.class.path"), mainAndArgs).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		// Any text containing "Exception" fails the run, even in a message that is only logged.
		assertFalse(output, output.contains("Exception"));
		return output;
	}

	@Test
	public void tracersLeaveTheirMetricsAndTheCorIdPassesThrough()
	{
		assertTrue(sOutput, sOutput.contains("Outbound CorID: order-4711;"));
		// The Java literal is the text wm\..* so the log must show the filter as that pattern
		// text.
		assertTrue(sOutput, sOutput.contains("ServiceFilter::Got filter as:wm\\..*"));
		assertFalse(sOutput, sOutput.contains("No Config file exists"));
		String all = sLines.toString();
		assertTrue(all, sLines.contains("WebMethods|Trading Networks|Service Execution Tasks|run:Responses Per Interval = 4"));
		// The metric name has two spaces before "Per", and contains needs both of them.
		assertTrue(all, sLines.contains("WebMethods|Trading Networks|Service Execution Tasks:Tasks Completed  Per Interval = 4"));
		assertTrue(all, sLines.contains("WebMethods|Services:Responses Per Interval = 9"));
		assertTrue(all, sLines.contains("WebMethods|Services:Errors Per Interval = 3"));
		assertTrue(all, sLines.contains("WebMethods|Service Errors:Errors Per Interval = 2"));
		assertTrue(all, sLines.stream().anyMatch(line -> line.startsWith("Boundary Only Transaction Data: WebMethods|Services ")
			&& line.contains("NodeType=Service")));
	}

	@Test
	public void eachProcessIsCountedOnceWithItsStepsAndResponseTime()
	{
		// The step and process counts must be the same 4 whether or not orders wait for payment.
		for (List<String> lines : List.of(sLines, sPaidLines))
		{
			String all = lines.toString();
			for (String step : new String[] { "Receive", "Ship" })
			{
				String component = "Business Processes|OrderProcess|" + step;
				assertTrue(all, lines.contains(component + ":Responses Per Interval = 4"));
				assertTrue(all, lines.contains(component + ":Concurrent Invocations = 0"));
				// \Q and \E quote the component name, whose "|" would otherwise mean alternation.
				assertTrue(all, lines.stream().anyMatch(line -> line.matches("\\Q" + component + "\\E:Average Response Time \\(ms\\) = \\d+")));
			}
			assertTrue(all, lines.contains("Business Processes|OrderProcess:Responses Per Interval = 4"));
			assertTrue(all, lines.stream().anyMatch(line -> line.matches("Business Processes\\|OrderProcess:Average Response Time \\(ms\\) = \\d+")));
		}
		String all = sLines.toString();
		// Only the first run suspends and resumes a process, twice each; the paid run must have no
		// Suspends metric at all.
		assertTrue(all, sLines.contains("Business Processes|OrderProcess:Suspends Per Interval = 2"));
		assertTrue(all, sLines.contains("Business Processes|OrderProcess:Resumes Per Interval = 2"));
		assertFalse(sPaidLines.toString(), sPaidLines.stream().anyMatch(line -> line.contains("Suspends")));
		assertFalse(sOutput, sOutput.contains("ART is not posted"));
	}

	@Test
	public void aProcessWhoseFirstStepFailsReportsItsOwnTime()
	{
		String all = sFailedLines.toString();
		assertTrue(all, sFailedLines.contains("Business Processes|OrderProcess:Responses Per Interval = 2"));
		assertTrue(all, sFailedLines.contains("Business Processes|OrderProcess|Receive:Errors Per Interval = 1"));
		// [12]?\d{1,2} accepts 0 to 299 ms, so the average cannot include the one-second pause
		// between the two processes, because each reports only its own time.
		assertTrue(all, sFailedLines.stream().anyMatch(line -> line.matches("Business Processes\\|OrderProcess:Average Response Time \\(ms\\) = [12]?\\d{1,2}")));
	}

	@Test
	public void aFailingStepIsCountedAndSnapshotted()
	{
		String all = sLines.toString();
		// The Ship step's single error is the one the snapshot below records, with the unpaid
		// order's message.
		assertTrue(all, sLines.contains("Business Processes|OrderProcess|Ship:Errors Per Interval = 1"));
		assertTrue(all, sLines.stream().anyMatch(line -> line.startsWith("Error Snapshot: WebMethods|Services ")
			&& line.contains("[Business Processes|OrderProcess|Ship ") && line.contains("Error Message=order 4715: no payment")));
	}

	@Test
	public void webServiceCallsLeaveProviderAndConsumerMetrics()
	{
		String all = sLines.toString();
		for (String side : new String[] { "Provider", "Consumer" })
		{
			// The provider side has 2 responses and the consumer side 3.
			assertTrue(all, sLines.contains("WebMethods|Web Services|" + side + ":Responses Per Interval = " + (side.equals("Provider") ? 2 : 3)));
			assertTrue(all, sLines.stream().anyMatch(line -> line.matches("WebMethods\\|Web Services\\|" + side + ":Average Response Time \\(ms\\) = \\d+")));
		}
		assertTrue(all, sLines.contains("WebMethods|Web Services|Provider:SOAP Faults Per Interval = 1"));
		assertTrue(all, sLines.contains("WebMethods|Web Services|Consumer|urn_orders|getStatus:SOAP Faults Per Interval = 1"));
		assertTrue(all, sLines.contains("WebMethods|Web Services|Provider:Errors Per Interval = 1"));
		assertTrue(all, sLines.contains("WebMethods|Web Services|Consumer|urn_orders|cancel:SOAP Faults Per Interval = 1"));
		// Consumer errors total 2, matching the faults counted for getStatus and cancel; the
		// provider's 1 error matches its 1 fault.
		assertTrue(all, sLines.contains("WebMethods|Web Services|Consumer:Errors Per Interval = 2"));
	}
}
