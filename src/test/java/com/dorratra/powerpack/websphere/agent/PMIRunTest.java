package com.dorratra.powerpack.websphere.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The stand-in WebSphere server starts PPCustomService under the agent and serves 30 requests, one
 * in three leaving its thread busy: the PMI thread pool module's counters become WebSpherePMI
 * metrics; with PMI disabled in the server the agent logs so and reports none. A server with no
 * admin service yet starts the JMX service at once.
 */
public class PMIRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void reportsThePoolCountersOnlyWithPmiEnabled() throws Exception
	{
		File enabled = run("pmi", "30", "12000");
		List<String> lines = AgentRun.metrics(enabled);
		assertTrue(lines.toString(), lines.contains("WebSpherePMI|threadPoolModule|WebContainer:CreateCount = 30"));
		assertTrue(lines.toString(), lines.contains("WebSpherePMI|threadPoolModule|WebContainer:ActiveCount = 10"));

		File disabled = run("nopmi", "30", "12000");
		String out = new String(Files.readAllBytes(new File(disabled, "host.out").toPath()));
		assertTrue(out, out.contains("PPPMIDelegatingService.doShouldAttemptDelegateLoad"));
		assertTrue(out, out.contains("isabled"));
		File metrics = new File(disabled, "metrics.txt");
		assertFalse(metrics.exists() && new String(Files.readAllBytes(metrics.toPath())).contains("WebSpherePMI"));
	}

	@Test
	public void withoutTheAdminServiceTheJmxServiceStartsAtOnce() throws Exception
	{
		File folder = run("pmi", "0", "3000", "noadmin");
		String out = new String(Files.readAllBytes(new File(folder, "host.out").toPath()));
		assertTrue(out, out.contains("Service JMX started"));
	}

	/** Runs the host under the agent with config/websphere.properties; its folder, with host.out and metrics.txt. */
	private File run(String... hostArguments) throws Exception
	{
		File folder = fFolder.newFolder();
		File profile = AgentRun.profile(folder, "websphere.properties", "introscope.agent.metrics.intervalSeconds=1");
		List<String> main = new ArrayList<String>(List.of("standin.websphere.WebSphereHost", PPCustomService.class.getName()));
		main.addAll(List.of(hostArguments));
		Process process = AgentRun.java(folder, profile, System.getProperty("java.class.path"), main.toArray(new String[0]))
			.redirectErrorStream(true).redirectOutput(new File(folder, "host.out")).start();
		int exit = process.waitFor();
		assertEquals(new String(Files.readAllBytes(new File(folder, "host.out").toPath())), 0, exit);
		return folder;
	}
}
