/*
 * edges is the shared runner. It writes a bizdef profile copy with the given settings and starts
 * ServletHost through AgentRun with the requests as arguments, sending stdout and stderr to
 * host.out. It returns the App Map Edge lines from the metrics file. The tests check one edge per
 * request, in request order, by the component named after the arrow. They also check host.out for
 * what the application printed.
 */
package com.dorratra.introscope.agent.bizdef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The embedded Tomcat stand-in host runs under -javaagent with the shipped config/bizdef.properties,
 * its directives (config/servlet.pbd, config/bizdef.pbd) and config/bizdef.rules; the Enterprise Manager stand-in hands the agent the
 * rules (an equals and a regex one) while the host waits. The app-map name tracer, with the business
 * transaction name formatter, names each request on the valve as the business transaction component
 * it matches, or none: the owner of its app-map edge from the valve to the servlet.
 */
public class BizDefRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Under the "before" policy the POST request is named from its body when it starts; the servlet
	 * helper keeps the body the agent read, and the application still reads it whole.
	 */
	@Test
	public void requestsAreNamedByTheMatchingRule() throws Exception
	{
		// Requests are given as method then path, with a POST followed by its body; acct=NO1234 is
		// named Statement, while acct=1234 matches no rule and is named Null.
		List<String> edges = edges(List.of(), "GET", "/app/echo?action=transfer", "GET", "/app/echo?acct=NO1234", "GET",
				"/app/echo?acct=1234", "POST", "/app/echo", "kind=refund&amount=5");
		assertEquals(edges.toString(), 4, edges.size());
		assertTrue(edges.get(0), edges.get(0).contains("--> Backends|EchoServlet[Bank|Payments|Transfer["));
		assertTrue(edges.get(1), edges.get(1).contains("--> Backends|EchoServlet[Bank|Accounts|Statement["));
		assertTrue(edges.get(2), edges.get(2).contains("--> Backends|EchoServlet[Null["));
		assertTrue(edges.get(3), edges.get(3).contains("--> Backends|EchoServlet[Bank|Payments|Refund["));
		List<String> out = Files.readAllLines(new File(fFolder.getRoot(), "host.out").toPath());
		// The application still prints the full POST body after the agent has read it.
		assertTrue(out.toString(), out.contains("echo: kind=refund&amount=5"));
	}

	/**
	 * In the new mode the definitions match what the servlet tracer loaded of the request and kept
	 * on the call, the POST body too; a policy that is no choice gives way to the mode's default,
	 * "before", which the warning names.
	 */
	@Test
	public void requestsAreNamedInTheNewMode() throws Exception
	{
		// oldMode=false selects the new mode; matchPost=sometimes is not an accepted policy, so
		// the warning checked below must appear.
		List<String> edges = edges(List.of("introscope.agent.oldMode=false", "introscope.agent.bizdef.matchPost=sometimes"), "GET",
				"/app/echo?action=transfer", "POST", "/app/echo", "kind=refund");
		assertEquals(edges.toString(), 2, edges.size());
		assertTrue(edges.get(0), edges.get(0).contains("--> Backends|EchoServlet[Bank|Payments|Transfer["));
		assertTrue(edges.get(1), edges.get(1).contains("--> Backends|EchoServlet[Bank|Payments|Refund["));
		String out = Files.readString(new File(fFolder.getRoot(), "host.out").toPath());
		// The warning is in host.out because the host's stderr is merged into it.
		assertTrue(out, out.contains("The value \"sometimes\" of introscope.agent.bizdef.matchPost is not valid; before is used."));
	}

	/**
	 * Runs the host with the shipped profile, its directives and rules, with the profile settings
	 * given ("key=value"); the edges sent.
	 */
	private List<String> edges(List<String> settings, String... requests) throws Exception
	{
		File root = fFolder.getRoot();
		File profile = AgentRun.profile(root, "bizdef.properties", settings.toArray(new String[0]));
		File output = new File(root, "host.out");
		// The wait setting is passed as a system property, which AgentRun places before
		// -javaagent.
		ProcessBuilder builder = AgentRun.java(root, profile, List.of("-Dservlethost.waitMillis=10000"), System.getProperty("java.class.path"),
				"standin.servlet.ServletHost");
		// command() returns the builder's own list, so the requests are appended after the main
		// class.
		builder.command().addAll(List.of(requests));
		Process process = builder.redirectErrorStream(true).redirectOutput(output).start();
		// On failure, the assertion message shows the host's captured output.
		assertTrue(Files.readString(output.toPath()), process.waitFor() == 0);
		List<String> edges = new ArrayList<>();
		for (String line : AgentRun.metrics(root))
		{
			// Only app-map edge lines are kept; other metrics in the file are ignored.
			if (line.startsWith("App Map Edge: "))
				edges.add(line);
		}
		return edges;
	}
}
