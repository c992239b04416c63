/*
 * Each test runs as a child JVM under the agent and reads its output afterwards.
 * ProbeBuilderTest.hostClasses first copies the host's package into the temporary folder, and
 * ProbeBuilderTest.run instruments it with config/appmap.pbd into a second folder. AgentRun.java
 * then launches the host with that folder ahead of the test class path, so the instrumented
 * classes shadow the plain ones. The metrics file the agent writes into the temporary folder is
 * read only after the child has exited, and it is checked by counting and by substring.
 */
package com.dorratra.introscope.appmap.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;
import com.dorratra.introscope.probebuilder.ProbeBuilderTest;

/**
 * The stand-in quote host, instrumented offline by ProbeBuilder with config/appmap.pbd, serves three
 * orders on a loopback socket under -javaagent, each calling the price service on a second one,
 * the last after a pause longer than the oracle's aging check (at least a minute): the edge from
 * the order service's front node to the price backend reaches the Enterprise Manager stand-in
 * once for the first two orders, as the oracle finds it new only the first time, and again for
 * the last, as it has aged out meanwhile. The environment's edge is sent too.
 */
public class AppMapRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void anEdgeSeenTwiceIsSentOnceAndAgainWhenAged() throws Exception
	{
		// Copies the compiled classes of QuoteHost's package into a fresh folder, which is then
		// used as the -srcdir root.
		File host = ProbeBuilderTest.hostClasses(fFolder.newFolder("host"), standin.appmap.QuoteHost.class);
		File instrumented = new File(fFolder.getRoot(), "instrumented");
		Object[] result = ProbeBuilderTest.run("-pbd", new File("config/appmap.pbd").getAbsolutePath(), "-srcdir", host.getPath(),
				"-destdir", instrumented.getPath());
		// result[0] is the exit code and result[1] the merged output, shown as the failure
		// message.
		assertEquals(result[1].toString(), 0, result[0]);

		// Builds the agent profile in the temporary folder from appmap.properties plus the extra
		// aging setting.
		File profile = AgentRun.profile(fFolder.getRoot(), "appmap.properties", "introscope.agent.appmap.aging.agingTime=1000");

		// No shorter path: the first commit's AppMapOracle.getCheckAging checks aging at most once a minute, whatever agingTime is.
		Process process = AgentRun.java(fFolder.getRoot(), profile, instrumented + File.pathSeparator + System.getProperty("java.class.path"),
				"standin.appmap.QuoteHost", "3", "70000").inheritIO().start();
		// waitFor blocks until the host has exited, so metrics.txt is complete when it is read
		// below.
		assertEquals(0, process.waitFor());

		String em = Files.readString(new File(fFolder.getRoot(), "metrics.txt").toPath());
		// Counts occurrences by splitting: n matches give n + 1 pieces. The -1 limit keeps
		// trailing empty pieces, so a match at the very end still counts. For example, "xAyA"
		// split on "A" gives three pieces, hence two matches, where the default limit would drop
		// the last piece and report one.
		assertEquals(em, 2, em.split(Pattern.quote("App Map Edge: [Frontends|Apps|OrderService[OrderService] --(OrderService"), -1).length - 1);
		assertTrue(em, em.contains(")--> Backends|PriceService[OrderService]"));
		assertTrue(em, em.contains("|Frontends|Apps|OrderService (GenericFrontend)"));
		assertTrue(em, em.contains("|Backends|PriceService (Socket)"));
		// The environment's edge is only required to appear; its count is not checked.
		assertTrue(em, em.contains("App Map Edge: [ENVIRONMENT_IDENTIFIERS_TAIL"));
	}
}
