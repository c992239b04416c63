/*
 * Starts the host JVM twice under the agent, each time in a new folder. With PMI enabled it checks
 * the thread pool metrics in metrics.txt. With PMI disabled it checks host.out for the log line
 * and checks that metrics.txt has no such metric. run() waits for each exit, so both files are
 * complete when they are read.
 */
package com.dorratra.powerpack.websphere.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in WebSphere server starts PPCustomService under the agent and serves 30 requests, one
 * in three leaving its thread busy: the PMI thread pool module's counters become WebSpherePMI
 * metrics; with PMI disabled in the server the agent logs so and reports none.
 */
public class PMIRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void reportsThePoolCountersOnlyWithPmiEnabled() throws Exception
	{
		File enabled = run("pmi");
		List<String> lines = AgentRun.metrics(enabled);
		// CreateCount equals the 30 requests passed to the host, and ActiveCount is the one in
		// three of them left busy: 30 / 3 = 10.
		assertTrue(lines.toString(), lines.contains("WebSpherePMI|threadPoolModule|WebContainer:CreateCount = 30"));
		assertTrue(lines.toString(), lines.contains("WebSpherePMI|threadPoolModule|WebContainer:ActiveCount = 10"));

		File disabled = run("nopmi");
		String out = new String(Files.readAllBytes(new File(disabled, "host.out").toPath()));
		assertTrue(out, out.contains("PPPMIDelegatingService.doShouldAttemptDelegateLoad"));
		// The substring matches both "disabled" and "Disabled".
		assertTrue(out, out.contains("isabled"));
		File metrics = new File(disabled, "metrics.txt");
		// Passes when metrics.txt is absent or holds no such metric.
		assertFalse(metrics.exists() && new String(Files.readAllBytes(metrics.toPath())).contains("WebSpherePMI"));
	}

	/** Runs the host under the agent with config/websphere.properties; its folder, with host.out and metrics.txt. */
	private File run(String pmi) throws Exception
	{
		// A fresh folder per run keeps each run's host.out and metrics.txt apart.
		File folder = fFolder.newFolder();
		File profile = AgentRun.profile(folder, "websphere.properties", "introscope.agent.metrics.intervalSeconds=1");
		Process process = AgentRun.java(folder, profile, System.getProperty("java.class.path"), "standin.websphere.WebSphereHost",
			PPCustomService.class.getName(), pmi, "30", "12000").redirectErrorStream(true).redirectOutput(new File(folder, "host.out")).start();
		assertEquals(0, process.waitFor());
		return folder;
	}
}
