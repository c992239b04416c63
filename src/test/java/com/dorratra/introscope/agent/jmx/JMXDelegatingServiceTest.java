/*
 * Runs WorkQueueHost under the agent with a jmx.properties copy set to a one-second interval and
 * with the Completed attribute ignored. It then checks the metric names and values in the metrics
 * file.
 */
package com.dorratra.introscope.agent.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The stand-in work-queue host runs under -javaagent with config/jmx.properties, which starts the JMX service:
 * the attributes of its MBean come out as metrics named after the sorted keys of its ObjectName,
 * the string attribute too since string metrics are turned on, and not the ignored attribute.
 */
public class JMXDelegatingServiceTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void attributesOfAnMBeanBecomeMetrics() throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), "jmx.properties", "introscope.agent.metrics.intervalSeconds=1",
			"introscope.agent.jmx.ignore.attributes=Completed");

		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.jmx.WorkQueueHost", "12000", "5")
			.inheritIO().start();
		assertEquals(0, process.waitFor());

		List<String> lines = AgentRun.metrics(fFolder.getRoot());
		String all = lines.toString();
		// The ObjectName keys appear sorted, name before type, joined by "|" after the domain.
		assertTrue(all, lines.contains("JMX|standin.jmx|name=orders|type=WorkQueue:Size = 3"));
		assertTrue(all, lines.contains("JMX|standin.jmx|name=orders|type=WorkQueue:Name = orders"));
		// No metric may end in :Completed, because the profile lists that attribute as ignored.
		assertFalse(all, lines.stream().anyMatch(line -> line.contains(":Completed")));
		// The platform Threading MBean is reported as well; its thread count only has to be a
		// positive integer.
		assertTrue(all, lines.stream().anyMatch(line -> line.matches("JMX\\|java\\.lang\\|type=Threading:ThreadCount = [1-9]\\d*")));
	}
}
