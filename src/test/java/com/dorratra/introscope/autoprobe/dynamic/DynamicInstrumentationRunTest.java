/*
 * A single test runs PriceHost in a child JVM under autoprobe.properties, with a one-second
 * metrics interval. It sums every Responses Per Interval line for the dynamically traced method.
 * Only quotes made while the directive was in place add to that count, so the total shows both
 * that the directive was added and that it was removed.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * A stand-in host runs under the agent with config/autoprobe.properties (dynamic instrumentation on); in the same process the
 * Enterprise Manager's requests add a trace directive on a method no directive traced, then remove
 * it, through the dynamic instrumentation bean that the InstrumentationManager plugin registers.
 * Only the calls made while it was on are counted.
 */
public class DynamicInstrumentationRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void directiveAddedInTheRunningAgentTracesUntilRemoved() throws Exception
	{
		// With one-second intervals the traced calls spread over several lines, so the lines are
		// summed rather than matched one by one.
		File profile = AgentRun.profile(fFolder.getRoot(), "autoprobe.properties", "introscope.agent.metrics.intervalSeconds=1");

		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.dynamic.PriceHost", "3", "5", "7",
			"2500").inheritIO().start();
		assertEquals(0, process.waitFor());

		// Each kept line ends in " = N". The number after the last space is parsed and summed; for
		// example, lines ending in 3 and 2 add up to 5.
		List<String> responses = AgentRun.metrics(fFolder.getRoot()).stream()
			.filter(line -> line.startsWith("Dynamic|PriceList:Responses Per Interval = ")).collect(Collectors.toList());
		// the traced quotes only, over the intervals they fell in
		assertEquals(responses.toString(), 5, responses.stream().mapToLong(line -> Long.parseLong(line.substring(line.lastIndexOf(' ') + 1))).sum());
	}
}
