/*
 * Runs DeadlockHost in a child JVM under agent.properties, with short metrics and deadlock-poller
 * intervals. Standard output and standard error both go to agent.log, and the host prints the dump
 * it obtained from the service into that file. Once the host has exited, the log is checked for
 * the dump and the metrics file for the deadlock count.
 */
package com.dorratra.introscope.ext.agent.threaddump;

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
 * The stand-in host deadlocks two threads under the agent with the shipped profile, which names the
 * thread dump service: the Enterprise Manager stand-in's file gets "Threads:Deadlock Count = 2", and
 * the dump the host asks of the service the bean registered, as the Enterprise Manager asks it,
 * shows both threads.
 */
public class ThreadDumpBeanTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void deadlockedThreadsAreCountedAndDumped() throws Exception
	{
		// Both intervals are cut to one second so that polling and reporting happen within the
		// host's run.
		File profile = AgentRun.profile(fFolder.getRoot(), "agent.properties", "introscope.agent.metrics.intervalSeconds=1",
			"introscope.agent.threaddump.deadlockpollerinterval=1000");
		File log = new File(fFolder.getRoot(), "agent.log");

		// Standard error is merged into the log file, so the dump can be searched in one file
		// whichever stream it was printed to.
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.threaddump.DeadlockHost", "2", "4000")
			.redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(0, process.waitFor());

		String output = Files.readString(log.toPath());
		assertTrue(output, output.contains("Thread dump supported: true"));
		// Both sides of the deadlock must appear: the first thread blocked on a monitor and owned
		// by the second.
		assertTrue(output, output.contains("\"Deadlocked-1\"") && output.contains("BLOCKED on java.lang.Object")
			&& output.contains("owned by \"Deadlocked-2\""));
		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		// The count is matched exactly as 2, one for each deadlocked thread.
		assertTrue(metrics.toString(), metrics.contains("Threads:Deadlock Count = 2"));
	}
}
