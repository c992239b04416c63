package com.dorratra.introscope.autoprobe.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentStarter;

/**
 * A stand-in host runs under the agent with dynamic instrumentation on; in the same process the
 * Enterprise Manager's requests add a trace directive on a method no directive traced, then remove
 * it, through the dynamic instrumentation bean that the InstrumentationManager plugin registers.
 * Only the calls made while it was on are counted.
 */
public class DynamicInstrumentationRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void directiveAddedInTheRunningAgentTracesUntilRemoved() throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", AgentStarter.class.getName());
		manifest.getMainAttributes().putValue("Can-Redefine-Classes", "true");
		File agentJar = new File(fFolder.getRoot(), "agent.jar");
		new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
		File profile = new File(fFolder.getRoot(), "agent.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.enterprisemanager.metricsFile=metrics.txt", "introscope.agent.metrics.intervalSeconds=1",
			"introscope.autoprobe.enable=true", "introscope.autoprobe.directivesFile=" + new File("config/blame.pbd").getAbsolutePath(),
			"introscope.autoprobe.logfile=autoprobe.log", "introscope.autoprobe.dynamicinstrument.enabled=true",
			"introscope.agent.remoteagentdynamicinstrumentation.enabled=true",
			"introscope.agent.extensions.plugins.instrument=" + InstrumentationManager.class.getName()));

		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:+UnlockDiagnosticVMOptions",
			"-XX:-BytecodeVerificationRemote", "-javaagent:" + agentJar + "=" + profile, "-cp", System.getProperty("java.class.path"),
			"standin.dynamic.PriceHost", "3", "5", "7", "2500").inheritIO().start();
		assertEquals(0, process.waitFor());

		List<String> responses = Files.readAllLines(new File(fFolder.getRoot(), "metrics.txt").toPath()).stream()
			.filter(line -> line.startsWith("Dynamic|PriceList:Responses Per Interval = ")).collect(Collectors.toList());
		assertTrue(responses.toString(), responses.contains("Dynamic|PriceList:Responses Per Interval = 5"));
		assertTrue(responses.toString(), responses.stream().allMatch(line -> line.endsWith(" = 5") || line.endsWith(" = 0")));
		assertEquals(responses.toString(), 1, responses.stream().filter(line -> line.endsWith(" = 5")).count());
	}
}
