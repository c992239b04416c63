/*
 * Compiles the native C source with gcc into a shared library inside an ext folder. It then runs
 * the BusyHost class under the agent with that folder as the extensions directory, while the JVM
 * reports HP-UX on IA64. The first test checks the CPU metrics against this machine's /proc/stat.
 * The second passes an empty ext folder and expects the not-found message and no CPU metric.
 * runHost is shared by both tests and requires the host to exit 0.
 */
package com.dorratra.introscope.agent.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The HP-UX platform monitor, on the stand-in of its native library (stubs/native/hpuxstats.c, built
 * with gcc), runs under the agent on the stand-in host; without the library the handler reports it.
 */
public class PlatformStatisticsHandlerRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void monitorLeavesCPUMetrics() throws Exception
	{
		File ext = fFolder.newFolder("ext");
		String jdk = System.getProperty("java.home");
		Process gcc;
		try
		{
			// The running JDK's include directories supply the JNI headers; include/linux and the
			// /proc/stat read below tie this test to Linux.
			gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux", "-o",
					new File(ext, "libIntroscopeHpuxItanium64Stats.so").getPath(), "stubs/native/hpuxstats.c").inheritIO().start();
		}
		catch (java.io.IOException e)
		{
			// When gcc is absent, start throws IOException; null then makes Assume skip the test
			// instead of failing it.
			gcc = null;
		}
		Assume.assumeTrue("gcc builds the native stand-in", gcc != null && gcc.waitFor() == 0);

		String output = runHost(ext);
		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		// Expected count: one cpuN line per processor in /proc/stat; the aggregate line "cpu " has
		// no digit and is not counted.
		long processors = Files.readAllLines(new File("/proc/stat").toPath()).stream().filter(line -> line.matches("cpu[0-9]+ .*")).count();
		assertTrue(output, metrics.contains("CPU:Processor Count = " + processors));
		// Process utilization must be at least 1, so a monitor that reports 0 fails the test.
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("CPU:Utilization % \\(process\\) = [1-9][0-9]*")));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("CPU\\|Processor [0-9]+:Utilization % \\(aggregate\\) = [0-9]+")));
	}

	@Test
	public void missingLibraryIsReported() throws Exception
	{
		String output = runHost(fFolder.newFolder("ext"));
		assertTrue(output, output.contains("The native library of the platform monitor was not found"));
		assertTrue(output, AgentRun.metrics(fFolder.getRoot()).stream().noneMatch(line -> line.startsWith("CPU")));
	}

	private String runHost(File ext) throws Exception
	{
		// Only the extensions directory differs between the two tests; an empty folder gives the
		// handler no library to load.
		File profile = AgentRun.profile(fFolder.getRoot(), "platform.properties", "introscope.agent.extensions.directory=" + ext);
		// the monitor supports HP-UX on Itanium only: the host names that platform
		Process process = AgentRun.java(fFolder.getRoot(), profile, List.of("-Dos.name=HP-UX", "-Dos.arch=IA64"),
				System.getProperty("java.class.path"), "standin.platform.BusyHost", "12").redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}
}
