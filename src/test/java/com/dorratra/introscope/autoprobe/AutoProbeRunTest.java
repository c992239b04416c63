/*
 * Every test launches a child JVM through AgentRun with a profile copied into the temporary
 * folder, and nothing is instrumented beforehand. Once the child has exited, the test asserts on
 * the metrics lines and, where needed, on autoprobe.log written beside them. The helper run
 * bundles profile, launch, exit check and metrics read. The mistyped-directive test instead writes
 * its own directives file and points the profile at it.
 */
package com.dorratra.introscope.autoprobe;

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
 * Stand-in hosts, not instrumented beforehand, run under -javaagent with AutoProbe on: it
 * instruments their classes as they load, through a plain directive, a superclass
 * (IdentifyInheritedAs), a superclass's superclass (IdentifyDeepInheritedAs) and the bootstrap
 * class path (InstrumentBootstrapClass).
 */
public class AutoProbeRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void hostLoadedUnderAutoProbeLeavesTheOfflineMetrics() throws Exception
	{
		// The host's arguments fix the values asserted below: two max threads and two current
		// threads.
		List<String> metrics = run("autoprobe.properties", false, "standin.tomcat.ThreadPoolHost", "6", "2");
		assertTrue(metrics.toString(), metrics.contains("Tomcat|ThreadPool:getMaxThreads = 2"));
		assertTrue(metrics.toString(), metrics.contains("Tomcat|ThreadPool:getCurrentThreadCount = 2"));
		// Busy threads may be one or two depending on timing when the metric is sampled, so the
		// regex accepts either value.
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("Tomcat\\|ThreadPool:getCurrentThreadsBusy = [12]")));
		String log = Files.readString(new File(fFolder.getRoot(), "autoprobe.log").toPath());
		// The log line proves the class was transformed as it loaded, since the host classes on
		// the class path are uninstrumented.
		assertTrue(log, log.contains("Processing class standin/tomcat/WorkerPool"));
	}

	@Test
	public void subclassesAreInstrumentedThroughTheirSuperclassAndItsSuperclass() throws Exception
	{
		// The same host and profile serve the inheritance test and the bootstrap test. Only the
		// boot class path option differs between them.
		List<String> metrics = run("autoprobe-host.properties", false, "standin.autoprobe.AutoProbeHost");
		assertTrue(metrics.toString(), metrics.contains("Inherited|ThreadPool:getMaxThreads = 2"));
		assertTrue(metrics.toString(), metrics.contains("DeepInherited|ThreadPool:getMaxThreads = 1"));
	}

	@Test
	public void bootstrapClassIsInstrumentedByTheBootstrapPlugin() throws Exception
	{
		// With the test class path appended to the boot class path, the Counter class loads
		// through the bootstrap loader. Only the bootstrap plugin can then reach it.
		List<String> metrics = run("autoprobe-host.properties", true, "standin.autoprobe.AutoProbeHost");
		assertTrue(metrics.toString(), metrics.contains("Boot|Counter:getCount = 6"));
	}

	/**
	 * A mistyped directive leaves the host uninstrumented; the AutoProbe log names its file, line
	 * and reason, as ProbeBuilder does.
	 */
	@Test
	public void mistypedDirectiveIsReportedWithItsFileAndLine() throws Exception
	{
		File pbd = new File(fFolder.getRoot(), "mistyped.pbd");
		Files.write(pbd.toPath(), List.of("SetFlag: ThreadPool", "TraceOneMethodOfClas: standin.tomcat.WorkerPool execute BlamePointTracer \"X\""));
		// The extra setting replaces the profile's directives file with the one just written.
		File profile = AgentRun.profile(fFolder.getRoot(), "autoprobe.properties", "introscope.autoprobe.directivesFile=" + pbd);
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.tomcat.ThreadPoolHost", "2", "2")
			.inheritIO().start();
		// A bad directive must not stop the host, so the exit code is still 0.
		assertEquals(0, process.waitFor());
		String log = Files.readString(new File(fFolder.getRoot(), "autoprobe.log").toPath());
		// The file is named by the same path the profile received, so the whole message can be
		// matched literally.
		assertTrue(log, log.contains(pbd + ", line 2: Unrecognized directive: TraceOneMethodOfClas:"));
	}

	/**
	 * Runs the host under the agent with the shipped profile given, with the agent and the host also
	 * on the boot class path when asked, and returns the lines of the Enterprise Manager stand-in's
	 * file.
	 */
	private List<String> run(String profileName, boolean onBootClassPath, String... mainAndArguments) throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), profileName);
		// Appending the whole test class path puts both the agent and the host on the boot class
		// path. Otherwise no extra JVM options are passed.
		List<String> options = onBootClassPath ? List.of("-Xbootclasspath/a:" + System.getProperty("java.class.path")) : List.<String>of();
		Process process = AgentRun.java(fFolder.getRoot(), profile, options, System.getProperty("java.class.path"), mainAndArguments)
			.inheritIO().start();
		// The child must have exited with 0 before its metrics file is read.
		assertEquals(0, process.waitFor());
		return AgentRun.metrics(fFolder.getRoot());
	}
}
