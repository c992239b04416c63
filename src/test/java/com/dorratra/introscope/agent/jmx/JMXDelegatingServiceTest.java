package com.dorratra.introscope.agent.jmx;

import static org.junit.Assert.assertEquals;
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
 * The stand-in work-queue host runs under -javaagent with the JMX service named in the profile:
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
		File profile = fFolder.newFile("agent.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.enterprisemanager.metricsFile=em.txt",
			"introscope.agent.metrics.intervalSeconds=1", "introscope.agent.jmx.excludeStringMetrics=false",
			"introscope.agent.jmx.ignore.attributes=Completed",
			"introscope.agent.extensions.plugins.service=com.dorratra.introscope.agent.jmx.JMXDelegatingService"));

		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.jmx.WorkQueueHost", "9500", "5")
			.inheritIO().start();
		assertEquals(0, process.waitFor());

		List<String> lines = Files.readAllLines(new File(fFolder.getRoot(), "em.txt").toPath());
		String all = lines.toString();
		assertTrue(all, lines.contains("JMX|standin.jmx|name=orders|type=WorkQueue:Size = 3"));
		assertTrue(all, lines.contains("JMX|standin.jmx|name=orders|type=WorkQueue:Name = orders"));
		assertFalse(all, lines.stream().anyMatch(line -> line.contains(":Completed")));
		assertTrue(all, lines.stream().anyMatch(line -> line.matches("JMX\\|java\\.lang\\|type=Threading:ThreadCount = [1-9]\\d*")));
	}
}
