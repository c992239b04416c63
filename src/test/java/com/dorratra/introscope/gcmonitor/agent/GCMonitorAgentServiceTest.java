/*
 * Runs GCMonitorAgentService's main in a child JVM whose class path holds only the agent jar, then
 * checks the printed collectors and pools and the closing timing line.
 */
package com.dorratra.introscope.gcmonitor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import com.dorratra.introscope.agent.AgentRun;


/**
 * The GC Monitor run on its own: its main prints this JVM's collectors and pools (as a service of the
 * agent it is tested by ServiceAdministratorTest).
 */
public class GCMonitorAgentServiceTest
{
	@Test
	public void mainPrintsTheCollectorsOfItsJvm() throws Exception
	{
		// The serial collector is forced because the names asserted below, Copy and Tenured Gen,
		// are the ones its collectors and pools report.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:+UseSerialGC", "-cp",
			AgentRun.agentJar().getPath(), GCMonitorAgentService.class.getName()).redirectErrorStream(true).start();
		// Reading all the output before waitFor keeps a full pipe from stalling the child.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("GC Monitor|Collectors|Copy:Collection Count="));
		assertTrue(output, output.contains("GC Monitor|Memory Pools|Tenured Gen:Memory Type=HEAP"));
		// (?s) lets .* span lines; the output must end with the timing line and its newline.
		assertTrue(output, output.matches("(?s).*\nIt took \\d+ ms\n"));
	}
}
