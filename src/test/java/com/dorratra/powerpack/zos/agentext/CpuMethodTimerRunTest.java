package com.dorratra.powerpack.zos.agentext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentStarter;

/**
 * The stand-in application runs under the agent with config/zos.pbd: with the stand-in CPU library
 * (stubs/native/cpuinfo.c) in the extension directory, each compute call's thread CPU time is
 * recorded, and zAAP and zIIP times of 0; without it the tracer records nothing.
 */
public class CpuMethodTimerRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void recordsThreadCpuTimeWithTheLibraryOnly() throws Exception
	{
		File ext = fFolder.newFolder("ext");
		String include = System.getProperty("java.home") + "/include";
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + include, "-I" + include + "/linux", "-o",
			new File(ext, "libcpuinfo64.so").getPath(), "stubs/native/cpuinfo.c").inheritIO().start();
		assertEquals(0, gcc.waitFor());

		List<String> lines = run(ext);
		String all = String.join("\n", lines);
		Matcher cp = Pattern.compile("zOS\\|CpuHost\\|compute:CP CPU Time \\(us\\) = (\\d+)").matcher(all);
		assertTrue(all, cp.find());
		// each call sums 20 million square roots: some milliseconds of CPU at least
		assertTrue(all, Long.parseLong(cp.group(1)) > 1000);
		assertTrue(all, lines.contains("zOS|CpuHost|compute:ZAAP CPU Time (us) = 0"));
		assertTrue(all, lines.contains("zOS|CpuHost|compute:ZIIP CPU Time (us) = 0"));

		assertFalse(run(fFolder.newFolder("empty")).toString().contains("CPU Time"));
	}

	/** Runs the host under the agent with the extension directory given; the metric lines. */
	private List<String> run(File extensionDirectory) throws Exception
	{
		File folder = fFolder.newFolder();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", AgentStarter.class.getName());
		File agentJar = new File(folder, "agent.jar");
		new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
		File profile = new File(folder, "zos.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.metrics.intervalSeconds=1",
			"introscope.agent.enterprisemanager.metricsFile=metrics.txt", "introscope.autoprobe.enable=true",
			"introscope.autoprobe.directivesFile=" + new File("config/zos.pbd").getAbsolutePath(),
			"introscope.autoprobe.logfile=autoprobe.log", "introscope.agent.extensions.directory=" + extensionDirectory));
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.ibm.vm.bitmode=64",
			"-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote", "-javaagent:" + agentJar + "=" + profile,
			"-cp", System.getProperty("java.class.path"), "standin.zos.CpuHost", "3", "20000000", "2500")
			.redirectErrorStream(true).redirectOutput(new File(folder, "host.out")).start();
		assertEquals(0, process.waitFor());
		File metrics = new File(folder, "metrics.txt");
		return metrics.exists() ? Files.readAllLines(metrics.toPath()) : List.<String>of();
	}
}
