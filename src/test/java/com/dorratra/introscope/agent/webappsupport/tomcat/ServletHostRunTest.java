/*
 * Starts the ServletHost class under the agent with the servlet profile and a chosen decorator
 * security mode, passing it a list of requests as arguments. It reads back both what the host
 * printed and the metrics file. run writes the profile with a one-second harvest, starts the host
 * with one request thread and a 2500 ms linger, and sends all output to a file named after the
 * mode. The tests check response bodies and the decorator header in clear and base64 modes. They
 * also check that a backend is not carried over to the next request, and that an unknown mode
 * disables the decorator.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The embedded Tomcat stand-in host runs under -javaagent with AutoProbe and config/servlet.pbd:
 * its requests leave the servlet and Tomcat metrics, and the decorator's headers follow the
 * security mode of the profile and list the backend (host and port) a request's servlet called.
 */
public class ServletHostRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void requestsLeaveMetricsAndClearHeaders() throws Exception
	{
		// Requests are given as method and path pairs, and the POST is followed by its body.
		List<String> out = run("clear", "GET", "/app/echo?a=1", "POST", "/app/echo", "some body", "GET", "/app/nothing-here", "GET", "/app/test",
				"GET", "/app/cics?program=SLEEP02&commarea=hello");
		assertTrue(out.toString(), out.contains("hello a=1"));
		// an error answer is printed and the run goes on
		assertTrue(out.toString(), out.contains("GET /app/nothing-here -> 404"));
		assertTrue(out.toString(), out.contains("echo: some body"));
		assertTrue(out.toString(), out.stream().anyMatch(line -> line.contains("1 = soup<br>2 = pasta<br>3 = cake<br>")));
		// Fields 2, 3 and 10 are fixed, and field 8 stays empty because EchoServlet calls no
		// backend.
		assertTrue(out.toString(), out.stream().anyMatch(line -> line.matches("header: x-wily-servlet = 1=[^;]+;2=Agent;3=EchoServlet;4=\\d+;8=;9=[^;]+;10=Java")));
		// The info header carries a 36-character id of hex digits and dashes.
		assertTrue(out.toString(), out.stream().anyMatch(line -> line.matches("header: x-wily-info = 0=[0-9a-f-]{36}")));
		// the servlet's gateway flow, its most recent blame frame, called the gateway's host and port
		assertTrue(out.toString(), out.contains("SLEEP02 on C660IPIC: return code 0, commarea hello"));
		// For CicsServlet, field 8 holds the percent-encoded host and port of the gateway it
		// called.
		assertTrue(out.toString(), out.stream().anyMatch(line -> line.matches("header: x-wily-servlet = 1=[^;]+;2=Agent;3=CicsServlet;4=\\d+;8=localhost%3A2006;9=[^;]+;10=Java")));
		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		// the two requests may fall into two harvests
		String responses = "Frontends|Apps|app|Servlets|EchoServlet:Responses Per Interval = ";
		// Summing the value over every harvest line counts both echo requests, however they were
		// split.
		assertEquals(metrics.toString(), 2, metrics.stream().filter(line -> line.startsWith(responses))
				.mapToInt(line -> Integer.parseInt(line.substring(responses.length()))).sum());
		// the /app/test request stays, with the 0-18 s its TestServlet sleeps at random while it holds
		// its connections: it is the host's only user of the jdbc/TestDB pool, idle until it returns one
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.matches("Tomcat\\|DBCP\\|jdbc/TestDB:Idle Connections = [1-9]")));
		// The server info metric must name a 9.x Tomcat.
		assertTrue(metrics.toString(), metrics.stream().anyMatch(line -> line.startsWith("Tomcat|Server:Info = Apache Tomcat/9.")));
	}

	@Test
	public void backendsEndWithTheirRequest() throws Exception
	{
		// the host's one request thread takes each request, so the echo request runs on the thread
		// of the CICS request before it
		List<String> out = run("clear", "GET", "/app/cics?program=SLEEP02&commarea=hello", "GET", "/app/echo?after=cics", "GET",
				"/app/cics?program=SLEEP02&commarea=again");
		// With one request thread, an empty field 8 on the echo request shows that the CICS
		// request's backend ended with that request.
		assertTrue(out.toString(), out.stream().anyMatch(line -> line.matches("header: x-wily-servlet = .*;3=EchoServlet;4=\\d+;8=;.*")));
		// Each CICS request lists its own backend, which gives exactly two such headers.
		assertEquals(out.toString(), 2, out.stream().filter(line -> line.matches("header: x-wily-servlet = .*;3=CicsServlet;4=\\d+;8=localhost%3A2006;.*")).count());
	}

	@Test
	public void base64HeaderAndBadModeTurnsDecoratorOff() throws Exception
	{
		List<String> out = run("base64", "GET", "/app/echo?b=2");
		// In base64 mode the header value is "3:" followed by the encoded text.
		String header = out.stream().filter(line -> line.startsWith("header: x-wily-servlet = 3:")).findFirst().orElse(null);
		assertTrue(out.toString(), header != null);
		// Decoding the part after the prefix must give the same field list as in clear mode.
		String text = new String(Base64.getDecoder().decode(header.substring("header: x-wily-servlet = 3:".length())), "UTF-8");
		assertTrue(text, text.contains(";3=EchoServlet;4="));

		// rot13 is not a valid mode: the request is still answered, but no header is added and the
		// host prints the disabling message.
		out = run("rot13", "GET", "/app/echo?c=3");
		assertTrue(out.toString(), out.contains("hello c=3"));
		assertFalse(out.toString(), out.stream().anyMatch(line -> line.startsWith("header: x-wily")));
		assertTrue(out.toString(), out.stream().anyMatch(line -> line.contains(
				"Decorator: ServletHeaderDecorator: Invalid Decorator security mode. Disabling Decorator.")));
	}

	private List<String> run(String securityMode, String... requests) throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), "servlet.properties", "introscope.agent.metrics.intervalSeconds=1",
				"introscope.agent.decorator.security=" + securityMode);
		// The requests are appended to the host's own arguments.
		ProcessBuilder builder = AgentRun.java(fFolder.getRoot(), profile, List.of("-Dservlethost.lingerMillis=2500", "-Dservlethost.threads=1"),
				System.getProperty("java.class.path"), "standin.servlet.ServletHost");
		builder.command().addAll(List.of(requests));
		File output = new File(fFolder.getRoot(), securityMode + ".out");
		Process process = builder.redirectErrorStream(true).redirectOutput(output).start();
		// The output file is read only after the host has exited with status 0.
		assertTrue(process.waitFor() == 0);
		return Files.readAllLines(output.toPath());
	}
}
