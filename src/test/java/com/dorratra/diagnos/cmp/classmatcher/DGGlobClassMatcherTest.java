/*
 * Checks DGGlobClassMatcher's main from outside. Each case runs it in a separate JVM on the agent
 * jar and compares the text it prints.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.dorratra.introscope.agent.AgentRun;

/**
 * Runs the class matcher as the README does, with the built jar: a dotted glob pattern against a
 * slashed class name.
 */
public class DGGlobClassMatcherTest
{
	private static String run(String pattern, String className) throws Exception
	{
		// Uses the running JVM's own java binary. Merging stderr into stdout puts any stack trace
		// into the captured output.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", AgentRun.agentJar().getPath(),
				DGGlobClassMatcher.class.getName(), pattern, className).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output is the message of the exit-code check, so a nonzero exit shows what
		// the program printed.
		assertEquals(output, 0, process.waitFor());
		return output.trim();
	}

	@Test
	public void mainTellsWhetherTheClassMatches() throws Exception
	{
		assertEquals("matches", run("com.example.*Service", "com/example/OrderService"));
		// As a glob, "?" stands for a single character, so it cannot cover "Order" and the name
		// does not match.
		assertEquals("does not match", run("com.example.?Service", "com/example/OrderService"));
	}
}
