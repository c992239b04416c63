/*
 * Builds the CPU library with gcc into an "ext" folder, then runs CpuHost under the agent, each
 * time in a new folder. The extension directory is either that folder or an empty one. The first
 * test checks compute's CP, zAAP and zIIP times with the library and the load-failure messages
 * without it, leaving the System Overview service out both times. The second test keeps the
 * shipped service setting and checks the job and system figures. library() can run only once per
 * test because its folder name is fixed.
 */
package com.dorratra.powerpack.zos.agentext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in application runs under the agent with config/zos.pbd: with the stand-in CPU library
 * (stubs/native/cpuinfo.c) in the extension directory, each compute call's thread CPU time is
 * recorded, and zAAP and zIIP times of 0; without it the tracer records nothing. With the System
 * Overview service in the profile, the job's and the system's figures from the library are recorded.
 */
public class CpuMethodTimerRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void recordsThreadCpuTimeWithTheLibraryOnly() throws Exception
	{
		// The empty service value replaces the profile's, so no service is named; 2500 is the
		// linger in milliseconds after the calls.
		File folder = run(library(), "2500", "introscope.agent.extensions.plugins.service=");
		List<String> lines = AgentRun.metrics(folder);
		String all = String.join("\n", lines);
		// Captures the CP time in microseconds from the joined text.
		Matcher cp = Pattern.compile("zOS\\|CpuHost\\|compute:CP CPU Time \\(us\\) = (\\d+)").matcher(all);
		assertTrue(all, cp.find());
		// each call sums 20 million square roots: some milliseconds of CPU at least
		assertTrue(all, Long.parseLong(cp.group(1)) > 1000);
		assertTrue(all, lines.contains("zOS|CpuHost|compute:ZAAP CPU Time (us) = 0"));
		assertTrue(all, lines.contains("zOS|CpuHost|compute:ZIIP CPU Time (us) = 0"));

		// An empty folder is given as the extension directory, so no library is there to load, and
		// the linger is 0.
		folder = run(fFolder.newFolder("empty"), "0", "introscope.agent.extensions.plugins.service=");
		String output = Files.readString(new File(folder, "host.out").toPath());
		// The expected path is the empty folder joined with the library's file name, as the failed
		// load reports it.
		assertTrue(output, output.contains("Can't load library: " + new File(fFolder.getRoot(), "empty/libcpuinfo64.so")));
		// the tracer is still made, and says the library is missing
		assertTrue(output, output.contains("CpuMethodTimer FAILED to load JNI"));
	}

	@Test
	public void systemOverviewRecordsTheJobAndTheSystem() throws Exception
	{
		// the service's poller first records 7.5 s after the start
		List<String> lines = AgentRun.metrics(run(library(), "12000"));
		String all = String.join("\n", lines);
		// A whole-line match: the job name is four letters padded with four spaces to eight
		// characters.
		assertTrue(all, lines.contains("Process Overview:Process Job Name = JAVA    "));
		// [1-9]\d* requires a positive figure, not just a present one.
		assertTrue(all, Pattern.compile("Process Overview:Process TCB CPU Time Cumulative \\(usecs\\) = [1-9]\\d*").matcher(all).find());
		assertTrue(all, Pattern.compile("System Overview:System Number of Active CPUs = [1-9]\\d*").matcher(all).find());
		assertTrue(all, lines.contains("System Overview:LPAR Name = - none -"));
		assertTrue(all, lines.contains("Process Overview:Process zIIP Time Interval Delta (usecs) = 0"));
	}

	/** Builds the stand-in CPU library into an extension directory, which it returns. */
	private File library() throws Exception
	{
		// newFolder fails if the folder already exists, so this is called at most once per test;
		// the per-test rule gives each test its own root.
		File ext = fFolder.newFolder("ext");
		// jni.h lies in the JDK's include folder and its platform header in the linux subfolder,
		// so the build needs a Linux JDK.
		String include = System.getProperty("java.home") + "/include";
		// inheritIO shows gcc's messages in the test output; a non-zero exit fails the test before
		// any run starts.
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + include, "-I" + include + "/linux", "-o",
			new File(ext, "libcpuinfo64.so").getPath(), "stubs/native/cpuinfo.c").inheritIO().start();
		assertEquals(0, gcc.waitFor());
		return ext;
	}

	/**
	 * Runs the host under the agent with the shipped profile, the extension directory and the
	 * profile settings given, lingering the milliseconds given after its calls; returns the run's
	 * folder.
	 */
	private File run(File extensionDirectory, String lingerMillis, String... settings) throws Exception
	{
		File folder = fFolder.newFolder();
		List<String> all = new ArrayList<>(List.of(settings));
		// The extension directory is added after the given settings.
		all.add("introscope.agent.extensions.directory=" + extensionDirectory);
		File profile = AgentRun.profile(folder, "zos.properties", all.toArray(new String[0]));
		// "20000000" is the count of square roots each compute call sums.
		Process process = AgentRun.java(folder, profile, List.of("-Dcom.ibm.vm.bitmode=64"), System.getProperty("java.class.path"),
			"standin.zos.CpuHost", "3", "20000000", lingerMillis).redirectErrorStream(true).redirectOutput(new File(folder, "host.out")).start();
		assertEquals(0, process.waitFor());
		return folder;
	}
}
