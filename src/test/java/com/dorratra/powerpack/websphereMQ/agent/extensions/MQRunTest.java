package com.dorratra.powerpack.websphereMQ.agent.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The MQ stand-in host runs under the agent with config/websphereMQ.pbd: put and get metrics are
 * named by host, queue manager and queue, the correlation id the put writes into the message is
 * read by the receiving thread's get, the message id joins the two transaction traces, and the
 * failing get (reason code 2033) is an error that adds no message id.
 */
public class MQRunTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	@Test
	public void putAndGetThroughTwoQueueManagers() throws Exception
	{
		File profile = new File(fFolder.getRoot(), "mq.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.metrics.intervalSeconds=1",
			"introscope.agent.enterprisemanager.metricsFile=metrics.txt", "introscope.agent.log.debug=true",
			"introscope.agent.transactiontrace.thresholdMillis=0", "introscope.autoprobe.enable=true",
			"introscope.autoprobe.directivesFile=" + new File("config/websphereMQ.pbd").getAbsolutePath(),
			"introscope.autoprobe.logfile=autoprobe.log", "introscope.agent.common.directory=" + new File("config").getAbsolutePath(),
			"introscope.agent.extensions.plugins.nameformatter=com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.trace.nameformatter.ANameFormatter"));
		File output = new File(fFolder.getRoot(), "host.out");
		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.mq.MQHost", "order 7")
			.redirectErrorStream(true).redirectOutput(output).start();
		assertEquals(0, process.waitFor());
		String out = Files.readString(output.toPath());
		List<String> lines = Files.readAllLines(new File(fFolder.getRoot(), "metrics.txt").toPath());
		String all = String.join("\n", lines);

		assertTrue(all, lines.contains("MQ|mqhost1|QM1|ORDERS|Put:Responses Per Interval = 1"));
		assertTrue(all, lines.contains("MQ|mqhost2|QM2|ORDERS|Get:Responses Per Interval = 2"));
		assertTrue(all, lines.contains("MQ|mqhost2|QM2|ORDERS|Get:Errors Per Interval = 1"));

		assertTrue(out, out.contains("received on QM2/ORDERS: order 7"));
		Matcher put = Pattern.compile("MQ Put CorrelationString = (\\S+)").matcher(out);
		assertTrue(out, put.find());
		assertTrue(out, out.contains("MQ Get CorrelationString = " + put.group(1)));

		Matcher putTrace = Pattern.compile("Transaction Trace: MQ\\|mqhost1\\|QM1\\|ORDERS\\|Put .*[{ ](Cor[0-9A-F]{48})=IScopeMQID[,}]").matcher(all);
		assertTrue(all, putTrace.find());
		assertTrue(all, Pattern.compile("Transaction Trace: MQ\\|mqhost2\\|QM2\\|ORDERS\\|Get .*" + putTrace.group(1)).matcher(all).find());

		assertTrue(out, out.contains("second get: reason code 2033"));
		assertTrue(all, Pattern.compile("Error Snapshot: MQ\\|mqhost2\\|QM2\\|ORDERS\\|Get .*reason code 2033").matcher(all).find());
		assertEquals(all, 2, Pattern.compile(putTrace.group(1)).matcher(all).results().count());
	}
}
