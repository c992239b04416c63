/*
 * Instruments the host offline with ProbeBuilderTest.run and the shipped thread-pool directives,
 * then runs it through AgentRun with the agent profile and checks the metrics it left. result[0]
 * is the tool's exit code and result[1] its output, which is used as the assertion message.
 */
package com.dorratra.introscope.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.probebuilder.ProbeBuilderTest;

/**
 * The stand-in host, instrumented offline by ProbeBuilder with config/tomcat-threadpool.pbd, runs
 * under -javaagent with config/agent.properties; the Enterprise Manager stand-in's file then holds
 * the thread-pool metrics.
 */
public class AgentRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void hostUnderTheAgentLeavesItsMetrics() throws Exception
	{
		File host = ProbeBuilderTest.hostClasses(fFolder.newFolder("host"));
		File instrumented = new File(fFolder.getRoot(), "instrumented");
		Object[] result = ProbeBuilderTest.run("-pbd", new File("config/tomcat-threadpool.pbd").getAbsolutePath(),
				"-srcdir", host.getPath(), "-destdir", instrumented.getPath());
		assertEquals(result[1].toString(), 0, result[0]);
		assertTrue(result[1].toString(), result[1].toString().contains("Classes instrumented: 1"));
		assertTrue(new File(instrumented, "host.probebuilder.log").exists());

		File profile = AgentRun.profile(fFolder.getRoot(), "agent.properties");

		// The instrumented directory comes first on the class path, so the rewritten classes win
		// over the originals on the test class path.
		Process process = AgentRun.java(fFolder.getRoot(), profile, instrumented + File.pathSeparator + System.getProperty("java.class.path"),
				"standin.tomcat.ThreadPoolHost", "6", "2").inheritIO().start();
		assertEquals(0, process.waitFor());

		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		assertTrue(metrics.toString(), metrics.contains("Tomcat|ThreadPool:getMaxThreads = 2"));
		assertTrue(metrics.toString(), metrics.contains("Tomcat|ThreadPool:getCurrentThreadCount = 2"));
		// The busy count depends on when the sample is taken, so either 1 or 2 is accepted.
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("Tomcat\\|ThreadPool:getCurrentThreadsBusy = [12]")));
	}
}
