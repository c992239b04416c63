package com.dorratra.introscope.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.probebuilder.ProbeBuilderTest;

/**
 * The stand-in host, instrumented offline by ProbeBuilder with config/tomcat-threadpool.pbd, runs
 * under -javaagent; the Enterprise Manager stand-in's file then holds the thread-pool metrics.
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

		// the agent's classes come from the class path; the agent jar only names the premain class
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", AgentStarter.class.getName());
		File agentJar = new File(fFolder.getRoot(), "agent.jar");
		new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
		File profile = fFolder.newFile("agent.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.enterprisemanager.metricsFile=metrics.txt"));

		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
				"-javaagent:" + agentJar + "=" + profile, "-cp",
				instrumented + File.pathSeparator + System.getProperty("java.class.path"),
				"standin.tomcat.ThreadPoolHost", "6", "2").inheritIO().start();
		assertEquals(0, process.waitFor());

		List<String> metrics = Files.readAllLines(new File(fFolder.getRoot(), "metrics.txt").toPath());
		assertTrue(metrics.toString(), metrics.contains("Tomcat|ThreadPool:getMaxThreads = 2"));
		assertTrue(metrics.toString(), metrics.contains("Tomcat|ThreadPool:getCurrentThreadCount = 2"));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("Tomcat\\|ThreadPool:getCurrentThreadsBusy = [12]")));
	}
}
