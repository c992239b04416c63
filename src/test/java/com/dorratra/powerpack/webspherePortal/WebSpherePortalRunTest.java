/*
 * Runs PortalHost once under the agent with metrics reported every second. It checks one rendered
 * line of the output, then sums per-interval metrics from the metrics file to test each page,
 * portlet, action, click-to-action and cache count. count() adds a metric's values over all
 * intervals, because the run can span several of them.
 */
package com.dorratra.powerpack.webspherePortal;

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
 * The WebSphere Portal stand-in host runs under -javaagent with AutoProbe and
 * config/webspherePortal.pbd: its two pages of the virtual portal "sales", its portlets on each
 * page and as blame points, the click-to-action from the quotes portlet to the news portlet and the
 * quote cache's lookups get metrics named after the stand-in's titles and names.
 */
public class WebSpherePortalRunTest
{
	/**
	 * The prefix shared by every per-page metric; page and portlet names are appended to it.
	 */
	private static final String kPages = "WebSphere Portal|Virtual Portal|sales|Pages|";

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void portalLeavesPagePortletC2AAndCacheMetrics() throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), "webspherePortal.properties", "introscope.agent.metrics.intervalSeconds=1");
		File output = new File(fFolder.getRoot(), "host.out");
		// The linger setting is passed as a JVM system property ahead of the classpath, not as a
		// profile setting.
		Process process = AgentRun.java(fFolder.getRoot(), profile, List.of("-Dportalhost.lingerMillis=2500"), System.getProperty("java.class.path"),
				"standin.wpportal.PortalHost").redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(process.waitFor() == 0);
		List<String> out = Files.readAllLines(output.toPath());
		// contains on the list of lines needs a whole line, including its two leading spaces.
		assertTrue(out.toString(), out.contains("  [Company News] news for IBM"));

		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		// four requests: three of the home page (plain, an action, a click-to-action) and the markets page
		assertEquals(metrics.toString(), 3, count(metrics, kPages + "Home:Responses Per Interval"));
		assertEquals(metrics.toString(), 1, count(metrics, kPages + "Markets:Responses Per Interval"));
		assertEquals(metrics.toString(), 1, count(metrics, kPages + "Markets|Portlets|Stock Quotes:Responses Per Interval"));
		assertEquals(metrics.toString(), 3, count(metrics, kPages + "Home|Portlets|Company News:Responses Per Interval"));
		// The portlet as a blame point is counted across pages: its 1 render on Markets plus its 3
		// on the home page gives 4.
		assertEquals(metrics.toString(), 4, count(metrics, "WebSphere Portal|Portlets|Stock Quotes:Responses Per Interval"));
		// the news portlet's own action and the one the click-to-action ran
		assertEquals(metrics.toString(), 2, count(metrics, kPages + "Home|Portlets|Company News|Actions:Responses Per Interval"));
		// The single click-to-action shows up once as a C2A action, once under its target portlet
		// and once as a source-and-target pair.
		assertEquals(metrics.toString(), 1, count(metrics, kPages + "Home|C2A Actions:Responses Per Interval"));
		assertEquals(metrics.toString(), 1, count(metrics, kPages + "Home|C2A Actions|Company News:Responses Per Interval"));
		assertEquals(metrics.toString(), 1, count(metrics, kPages + "Home|C2A Sources|Stock Quotes|Company News:Responses Per Interval"));
		// two quotes looked up on each of the four renders of the quotes portlet
		assertEquals(metrics.toString(), 8, count(metrics, "WebSphere Portal|Caches|QuoteCache:Lookups"));
	}

	/** The sum of a per-interval metric over the intervals reported. */
	private static long count(List<String> metrics, String name)
	{
		// A metric absent from every interval sums to 0, so an expected count of 1 or more then
		// fails; intervals reporting 2 and 1 sum to 3.
		return metrics.stream().filter(line -> line.startsWith(name + " = ")).mapToLong(line -> Long.parseLong(line.substring(name.length() + 3))).sum();
	}
}
