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
 * The embedded Tomcat stand-in host runs under -javaagent; the Enterprise Manager stand-in hands
 * the agent two rules (an equals and a regex one) of the rules file the profile names. The app-map
 * name tracer, with the business transaction name formatter, names each request on the valve as
 * the business transaction component it matches, or none: the owner of its app-map edge from the
 * valve to the servlet. With the owner type Application and the application name formatter, the
 * request's web application is the owner.
 */
public class BizDefRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void requestsAreNamedByTheMatchingRule() throws Exception
	{
		List<String> edges = edges("BusinessTransactionComponent", "AppMapBtcNameFormatter", "BizDef", "GET", "/app/echo?item=book", "GET",
				"/app/echo?order=42", "GET", "/app/echo?item=pen");
		assertEquals(edges.toString(), 3, edges.size());
		assertTrue(edges.get(0), edges.get(0).contains("--> Backends|EchoServlet[Shop|Catalog|Book Page["));
		assertTrue(edges.get(1), edges.get(1).contains("--> Backends|EchoServlet[Shop|Orders|Order Page["));
		assertTrue(edges.get(2), edges.get(2).contains("--> Backends|EchoServlet[Null["));
	}

	/**
	 * With the owner type Application and the application name formatter, which fills a name with a
	 * placeholder, the web application's context path names the edge.
	 */
	@Test
	public void requestsAreNamedByTheirWebApplication() throws Exception
	{
		List<String> edges = edges("Application", "AppMapApplicationNameFormatter", "{ApplicationName}", "GET", "/app/echo?item=pen");
		assertEquals(edges.toString(), 1, edges.size());
		assertTrue(edges.get(0), edges.get(0).contains("--(/app[0];Application)--> Backends|EchoServlet[/app]"));
	}

	/**
	 * Runs the host with the app-map tracers of the owner type, the name formatter and the name
	 * tracer's name given; the edges sent.
	 */
	private List<String> edges(String ownerType, String formatter, String ownerName, String... requests) throws Exception
	{
		File root = fFolder.getRoot();
		Files.write(new File(root, "bizdef.rules").toPath(), List.of(
				"# process|transaction|component|type|name|equals or regex|pattern",
				"Shop|Catalog|Book Page|QUERY|item|equals|book",
				"Shop|Orders|Order Page|QUERY|order|regex|[0-9]+"));
		List<String> directives = new ArrayList<>(Files.readAllLines(new File("config/servlet.pbd").toPath()));
		String validator = " com.dorratra.introscope.appmap.agent.trace.AppMapTracerValidator";
		directives.add("SetTracerClassMapping: BtcNameTracer com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameTracer" + validator);
		directives.add("SetTracerParameter: BtcNameTracer ownerType " + ownerType);
		directives.add("SetTracerClassMapping: BtcFrontendTracer com.dorratra.introscope.appmap.agent.trace.AppMapEnablingTracer" + validator);
		directives.add("SetTracerParameter: BtcFrontendTracer nodeLevel Method");
		directives.add("SetTracerParameter: BtcFrontendTracer ownerType " + ownerType);
		directives.add("SetTracerParameter: BtcFrontendTracer nodeType GenericFrontend");
		directives.add("SetTracerClassMapping: BtcBackendTracer com.dorratra.introscope.appmap.agent.trace.AppMapEnablingTracer" + validator);
		directives.add("SetTracerParameter: BtcBackendTracer nodeLevel Method");
		directives.add("SetTracerParameter: BtcBackendTracer ownerType " + ownerType);
		directives.add("SetTracerParameter: BtcBackendTracer nodeType Socket");
		directives.add("SetTracerParameter: BtcBackendTracer boundaryType Backend");
		directives.add("SetTracerClassMapping: BizDefWaitTracer " + BizDefWaitTracer.class.getName()
				+ " com.dorratra.introscope.probebuilder.validate.ResourceNameValidator");
		directives.add("TraceOneMethodOfClass: standin.servlet.ServletHost serverInfo BizDefWaitTracer \"BizDef\"");
		directives.add("TraceOneMethodWithParametersOfClass: standin.servlet.PoolValve invoke BtcNameTracer \"" + ownerName + "\"");
		directives.add("TraceOneMethodWithParametersOfClass: standin.servlet.PoolValve invoke BtcFrontendTracer \"Frontends|Apps|app\"");
		directives.add("TraceOneMethodWithParametersOfClass: standin.servlet.EchoServlet service BtcBackendTracer \"Backends|EchoServlet\"");
		File pbd = new File(root, "bizdef.pbd");
		Files.write(pbd.toPath(), directives);
		List<String> lines = new ArrayList<>(Files.readAllLines(new File("config/servlet.properties").toPath()));
		lines.removeIf(line -> line.startsWith("introscope.autoprobe.directivesFile") || line.startsWith("introscope.agent.metrics.intervalSeconds")
				|| line.startsWith("introscope.agent.enterprisemanager.metricsFile") || line.startsWith("introscope.autoprobe.logfile"));
		lines.add("introscope.autoprobe.directivesFile=" + pbd.getAbsolutePath());
		lines.add("introscope.autoprobe.logfile=autoprobe.log");
		lines.add("introscope.agent.metrics.intervalSeconds=1");
		lines.add("introscope.agent.enterprisemanager.metricsFile=metrics.txt");
		lines.add("introscope.agent.enterprisemanager.bizdefFile=bizdef.rules");
		lines.add("introscope.agent.nameformatter.com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameTracer="
				+ "com.dorratra.introscope.appmap.agent.trace." + formatter);
		lines.add("introscope.agent.appmap.intermediateNodes.enabled=true");
		lines.replaceAll(line -> line.startsWith("introscope.agent.extensions.plugins.service=")
				? line + ",com.dorratra.introscope.appmap.agent.AppMapService" : line);
		File profile = new File(root, "bizdef.properties");
		Files.write(profile.toPath(), lines);
		File output = new File(root, "host.out");
		ProcessBuilder builder = AgentRun.java(root, profile, List.of("-Dservlethost.lingerMillis=2500"), System.getProperty("java.class.path"),
				"standin.servlet.ServletHost");
		builder.command().addAll(List.of(requests));
		Process process = builder.redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(Files.readString(output.toPath()), process.waitFor() == 0);
		List<String> edges = new ArrayList<>();
		for (String line : Files.readAllLines(new File(root, "metrics.txt").toPath()))
		{
			if (line.startsWith("App Map Edge: "))
				edges.add(line);
		}
		return edges;
	}
}
