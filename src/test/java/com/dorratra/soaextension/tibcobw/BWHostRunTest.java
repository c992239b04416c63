/*
 * Runs BWHost once under the agent with a domain, an engine and 4000 as arguments. It then checks
 * the agent name and the two CorIDs in the output, and the process, subprocess, activity and SOAP
 * fault metrics in the metrics file.
 */
package com.dorratra.soaextension.tibcobw;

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
 * The stand-in BusinessWorks host runs under the agent with config/tibcobw.properties and
 * config/tibcobw.pbd: the engine names the agent, the jobs, the two subprocesses (named after their
 * processes), the failing activity and the SOAP fault leave their metrics and the CorID reaches the
 * SOAP service in the request's headers, each of the two calls in a row on the host's thread with an
 * id of its own, its sequence starting at 1.
 */
public class BWHostRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void jobsErrorsFaultsAndNameReachTheAgent() throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), "tibcobw.properties");
		File out = new File(fFolder.getRoot(), "out.txt");

		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.tibcobw.BWHost", "DomainA",
			"EngineB", "4000").redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(0, process.waitFor());

		String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// The agent name is the domain and engine arguments joined by an underscore.
		assertTrue(output, output.contains("The application server names the agent DomainA_EngineB"));
		List<String> corIds = output.lines().filter(line -> line.startsWith("SOAP service received CorID="))
			.map(line -> line.substring(line.indexOf('=') + 1)).toList();
		assertEquals(output, 2, corIds.size());
		// Each id is lower-case hex digits and dashes followed by ";1", so both calls start their
		// sequence at 1.
		assertTrue(output, corIds.get(0).matches("[0-9a-f-]+;1") && corIds.get(1).matches("[0-9a-f-]+;1"));
		// Two different ids show that each call got an id of its own.
		assertTrue(output, !corIds.get(0).equals(corIds.get(1)));
		List<String> lines = AgentRun.metrics(fFolder.getRoot());
		String all = lines.toString();
		assertTrue(all, lines.contains("Tibco|Processes|Processes/Order.process:Responses Per Interval = 1"));
		// Concurrent invocations must read 0 in the reported line once the run is over.
		assertTrue(all, lines.contains("Tibco|Processes|Processes/Billing.process:Concurrent Invocations = 0"));
		assertTrue(all, lines.contains("Tibco|Processes|Subprocesses|Processes/Check.process:Responses Per Interval = 1"));
		assertTrue(all, lines.contains("Tibco|Processes|Subprocesses|Processes/Reserve.process:Concurrent Invocations = 0"));
		// The subprocess name must never have been reported missing.
		assertTrue(output, !output.contains("SubProcessName is either null or empty"));
		assertTrue(all, lines.contains("Tibco|Activities|Processes/Billing.process:Errors Per Interval = 1"));
		assertTrue(all, lines.contains("Tibco|WebServices|SoapEndpoint:SOAP Faults Per Interval = 1"));
	}
}
