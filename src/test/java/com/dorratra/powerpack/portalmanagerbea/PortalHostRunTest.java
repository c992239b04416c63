/*
 * Both tests run PortalHost in a child JVM under portal.properties, sending its output to
 * host.out, then read the metrics file. The first test uses config/portal.pbd as shipped and
 * checks the host's rendered output, the request and error counts, the title-based and
 * structure-based metrics, and the WSRP metrics. The second test copies portal.pbd with its label
 * mapping swapped for the title mapping. It then checks that the structure metrics are named by
 * titles instead of identifiers.
 */
package com.dorratra.powerpack.portalmanagerbea;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The portal stand-in host runs under -javaagent with AutoProbe and config/portal.pbd: the book,
 * pages and portlets get metrics named after their titles, pages and portlets also under their
 * book and page, the remote portlet its WSRP consumer and producer metrics, and the portlet that
 * is on no page none under a page; the request for a path with no desktop is counted as an error
 * of the portal servlet and sent as an error snapshot.
 */
public class PortalHostRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void desktopLeavesControlAndWsrpMetrics() throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), "portal.properties");
		File output = new File(fFolder.getRoot(), "host.out");
		// The host's output goes to a file, so it can be read line by line once the process has
		// ended.
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"),
				"standin.portal.PortalHost").redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(process.waitFor() == 0);
		List<String> out = Files.readAllLines(output.toPath());
		// The match is exact, including the six-space indent, for the remote portlet's rendered
		// output.
		assertTrue(out.toString(), out.contains("      ProxyPortlet Weather [Sunny, 21 C for portal.example (view, en)]"));

		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		// the two desktop requests, the orphan portlet and the missing desktop; the static file is skipped
		assertTrue(metrics.toString(), metrics.contains("Frontends|Apps|Portal:Responses Per Interval = 4"));
		// The request for a path with no desktop is the single error.
		assertTrue(metrics.toString(), metrics.contains("Portal|Servlet:Errors Per Interval = 1"));
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.startsWith("Error Snapshot: Frontends|Apps|Portal ")
				&& line.contains("Error Message=Portal|Servlet: java.lang.IllegalArgumentException: no desktop at /missing")));
		assertTrue(metrics.toString(), metrics.contains("Portal|Book|Main Book:Responses Per Interval = 2"));
		assertTrue(metrics.toString(), metrics.contains("Portal|Page|Home:Responses Per Interval = 2"));
		assertTrue(metrics.toString(), metrics.contains("Portal|Page|Remote:Responses Per Interval = 2"));
		assertTrue(metrics.toString(), metrics.contains("Portal|Portlet|News:Responses Per Interval = 2"));
		// Only the line's presence is checked, because the average time varies from run to run.
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.startsWith("Portal Structure|Book|main_book:Average Response Time (ms) = ")));
		// Structure metrics use identifiers such as main_book and home_page under the shipped
		// label mapping.
		assertTrue(metrics.toString(), metrics.contains("Portal Structure|Book|main_book|Page|home_page:Responses Per Interval = 2"));
		assertTrue(metrics.toString(), metrics.contains("Portal Structure|Page|home_page|Portlet|news_portlet:Responses Per Interval = 2"));
		assertTrue(metrics.toString(), metrics.contains("Portal|WSRP Consumer|WeatherProducer|weather:Responses Per Interval = 2"));
		assertTrue(metrics.toString(), metrics.contains("Portal|WSRP Producer|portal.example|weather:Responses Per Interval = 2"));
		// the portlet on no page: its own metrics, none under a page
		assertTrue(metrics.toString(), metrics.contains("Portal|Portlet|Lost Portlet:Responses Per Interval = 1"));
		// No line may name the orphan portlet's identifier, because it sits under no book or page.
		assertFalse(metrics.toString(), metrics.stream().anyMatch(line -> line.contains("lost_portlet")));
	}

	@Test
	public void structureByTitleNamesBooksAndPagesByTheirTitles() throws Exception
	{
		File pbd = new File(fFolder.getRoot(), "portal.pbd");
		Files.writeString(pbd.toPath(), Files.readString(new File("config", "portal.pbd").toPath())
				.replace("{relationship_mapping_label}", "{relationship_mapping_title}"));
		// The profile is pointed at the edited copy in place of the shipped directives file.
		File profile = AgentRun.profile(fFolder.getRoot(), "portal.properties", "introscope.autoprobe.directivesFile=" + pbd);
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"),
				"standin.portal.PortalHost").redirectErrorStream(true).redirectOutput(new File(fFolder.getRoot(), "host.out")).start();
		assertTrue(process.waitFor() == 0);

		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		// The same structure paths now carry titles (Main Book, Home, News) where the first test
		// saw identifiers.
		assertTrue(metrics.toString(), metrics.contains("Portal Structure|Book|Main Book|Page|Home:Responses Per Interval = 2"));
		assertTrue(metrics.toString(), metrics.contains("Portal Structure|Page|Home|Portlet|News:Responses Per Interval = 2"));
	}
}
