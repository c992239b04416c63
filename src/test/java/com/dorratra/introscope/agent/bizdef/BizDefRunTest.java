package com.dorratra.introscope.agent.bizdef;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentStarter;

/**
 * The embedded Tomcat stand-in host runs under -javaagent; the Enterprise Manager stand-in hands
 * the agent two rules (an equals and a regex one) of the rules file the profile names, and each
 * request is named as the business transaction component it matches, or none.
 */
public class BizDefRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void requestsAreNamedByTheMatchingRule() throws Exception
	{
		File root = fFolder.getRoot();
		Files.write(new File(root, "bizdef.rules").toPath(), List.of(
				"# process|transaction|component|type|name|equals or regex|pattern",
				"Shop|Catalog|Book Page|QUERY|item|equals|book",
				"Shop|Orders|Order Page|QUERY|order|regex|[0-9]+"));
		List<String> directives = new ArrayList<>(Files.readAllLines(new File("config/servlet.pbd").toPath()));
		directives.add("SetTracerClassMapping: BizTrxNamingTracer " + BizTrxNamingTracer.class.getName()
				+ " com.dorratra.introscope.probebuilder.validate.ResourceNameValidator");
		directives.add("TraceOneMethodWithParametersOfClass: standin.servlet.EchoServlet service BizTrxNamingTracer \"BizDef\"");
		directives.add("TraceOneMethodWithParametersOfClass: standin.servlet.ServletHost serverInfo BizTrxNamingTracer \"BizDef\"");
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
		File profile = new File(root, "bizdef.properties");
		Files.write(profile.toPath(), lines);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", AgentStarter.class.getName());
		File agentJar = new File(root, "agent.jar");
		new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
		List<String> command = List.of(System.getProperty("java.home") + "/bin/java", "-XX:+UnlockDiagnosticVMOptions",
				"-XX:-BytecodeVerificationRemote", "-Dservlethost.lingerMillis=2500", "-javaagent:" + agentJar + "=" + profile, "-cp",
				System.getProperty("java.class.path"), "standin.servlet.ServletHost", "GET", "/app/echo?item=book", "GET", "/app/echo?order=42",
				"GET", "/app/echo?item=pen");
		File output = new File(root, "host.out");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(Files.readString(output.toPath()), process.waitFor() == 0);
		List<String> metrics = Files.readAllLines(new File(root, "metrics.txt").toPath());
		assertTrue(metrics.toString(), metrics.contains("Business Transactions|item=book:Component = Shop|Catalog|Book Page"));
		assertTrue(metrics.toString(), metrics.contains("Business Transactions|order=42:Component = Shop|Orders|Order Page"));
		assertTrue(metrics.toString(), metrics.contains("Business Transactions|item=pen:Component = none"));
	}
}
