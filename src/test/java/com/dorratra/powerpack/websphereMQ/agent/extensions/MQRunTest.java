/*
 * Starts MQHost once for the whole class and keeps its output, its metrics lines and their
 * newline-joined text in static fields. Each test checks one job's traces in these fields and only
 * reads them. The folder is a plain static TemporaryFolder, so runHost creates it and removeFolder
 * deletes it. The two subfolders that tests add for their own runs, with an altered profile or
 * altered settings, are deleted along with it. The sum helper adds a metric's values over every
 * reported interval.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;

/**
 * The MQ stand-in host runs once under the agent with the shipped profile (config/websphereMQ.properties,
 * its directives and config/MQAgent.properties), only the metrics file moved and debug on; each test
 * reads what one job left in the metrics and the output.
 */
public class MQRunTest
{
	/**
	 * Not a rule, so create and delete are called by hand in the class setup and teardown.
	 */
	private static final TemporaryFolder sFolder = new TemporaryFolder();
	private static String sOut;
	private static List<String> sLines;
	/**
	 * Joined with newlines, so ".*" in the patterns below cannot match across lines, and each
	 * pattern has to be found within one metrics line.
	 */
	private static String sAll;

	@BeforeClass
	public static void runHost() throws Exception
	{
		sFolder.create();
		File profile = AgentRun.profile(sFolder.getRoot(), "websphereMQ.properties", "introscope.agent.log.debug=true");
		File output = new File(sFolder.getRoot(), "host.out");
		Process process = AgentRun.java(sFolder.getRoot(), profile, System.getProperty("java.class.path"), "standin.mq.MQHost", "order 7")
			.redirectErrorStream(true).redirectOutput(output).start();
		assertEquals(0, process.waitFor());
		// Read only after the exit code is checked, so the file holds everything the host wrote.
		sOut = Files.readString(output.toPath());
		sLines = AgentRun.metrics(sFolder.getRoot());
		sAll = String.join("\n", sLines);
	}

	@AfterClass
	public static void removeFolder()
	{
		sFolder.delete();
	}

	/**
	 * Put and get metrics are named by host, queue manager and queue, the correlation id the put
	 * writes into the message is read by the receiving thread's get, the message id joins the two
	 * transaction traces, and the failing get (reason code 2033) is an error that adds no message id.
	 */
	@Test
	public void putAndGetThroughTwoQueueManagers()
	{
		// Sums over all intervals give one put, three gets and one failed get in total; a missing
		// metric sums to 0 and fails.
		assertTrue(sAll, sum("MQ|mqhost1|QM1|ORDERS|Put:Responses Per Interval") == 1);
		assertTrue(sAll, sum("MQ|mqhost2|QM2|ORDERS|Get:Responses Per Interval") == 3);
		assertTrue(sAll, sum("MQ|mqhost2|QM2|ORDERS|Get:Errors Per Interval") == 1);

		assertTrue(sOut, sOut.contains("received on QM2/ORDERS: order 7"));
		// The put's correlation string is taken up to the first whitespace, and the get must log
		// exactly the same text.
		Matcher put = Pattern.compile("MQ Put CorrelationString = (\\S+)").matcher(sOut);
		assertTrue(sOut, put.find());
		assertTrue(sOut, sOut.contains("MQ Get CorrelationString = " + put.group(1)));

		// Captures a parameter key made of "Cor" and 48 upper-case hex digits, standing after "{"
		// or a space, with the value IScopeMQID followed by "," or "}"; it has to appear on the
		// put trace's line.
		Matcher putTrace = Pattern.compile("Transaction Trace: MQ\\|mqhost1\\|QM1\\|ORDERS\\|Put .*[{ ](Cor[0-9A-F]{48})=IScopeMQID[,}]").matcher(sAll);
		assertTrue(sAll, putTrace.find());
		// The captured key holds only letters and digits, so it can go into a pattern unquoted;
		// finding it on the get trace's line is what joins the two traces.
		assertTrue(sAll, Pattern.compile("Transaction Trace: MQ\\|mqhost2\\|QM2\\|ORDERS\\|Get .*" + putTrace.group(1)).matcher(sAll).find());

		assertTrue(sOut, sOut.contains("second get: reason code 2033"));
		assertTrue(sAll, Pattern.compile("Error Snapshot: MQ\\|mqhost2\\|QM2\\|ORDERS\\|Get .*reason code 2033").matcher(sAll).find());
		// Exactly two occurrences, one per trace, so the failed get's error snapshot carries no
		// copy of the id.
		assertEquals(sAll, 2, Pattern.compile(putTrace.group(1)).matcher(sAll).results().count());
	}

	/**
	 * A JMS send and receive on the stand-in MQ JMS provider: blame points named by host, queue
	 * manager and Queues|queue, and the receive reads the correlation id that the send wrote into
	 * the JMS message.
	 */
	@Test
	public void jmsSendAndReceive()
	{
		assertTrue(sOut, sOut.contains("received by JMS on QM1/ORDERS.JMS: order 7 for customer C7"));
		assertEquals(sAll, 1, sum("JMS|mqhost1|QM1|Queues|ORDERS.JMS|Send:Responses Per Interval"));
		assertEquals(sAll, 1, sum("JMS|mqhost1|QM1|Queues|ORDERS.JMS|Receive:Responses Per Interval"));
		Matcher send = Pattern.compile("JMS Send CorrelationString = (\\S+)").matcher(sOut);
		assertTrue(sOut, send.find());
		assertTrue(sOut, sOut.contains("JMS Receive CorrelationString = " + send.group(1)));
		assertTrue(sOut, !sOut.contains("loadJMSClasses(ClassLoader) JMS Class Loading"));
	}

	/**
	 * MQAgentService starts; the handshake reaches the queue manager listening at localhost:1414 by
	 * the empty name, the monitor agent's answer sets the activity report to all monitored, and
	 * discovery sends a queue packet.
	 */
	@Test
	public void handshakeAndDiscovery()
	{
		assertTrue(sOut, sOut.contains("Service com.dorratra.powerpack.websphereMQ.agent.extensions.service.MQAgentService started"));
		assertTrue(sOut, sOut.contains("monitor MQMONITOR1: handshake from MQClient-1"));
		// contains matches whole lines, so the status must be exactly 0 and the message exactly
		// this text.
		assertTrue(sAll, sLines.contains("MQ|Activity Report:Status = 0"));
		assertTrue(sAll, sLines.contains("MQ|Activity Report:Status Message = All MQ monitor agents monitor all their queue managers"));
		assertTrue(sOut, sOut.contains("monitor MQMONITOR1: discovery packet from MQClient-0"));
	}

	/**
	 * A put on an alias queue is judged by its base queue's types: the base is local and
	 * predefined, so the put traced across queue managers sends the activity queue its dummy
	 * message and leaves the message's report options and reply-to queue alone.
	 */
	@Test
	public void aliasQueueJudgedByItsBaseQueue()
	{
		assertTrue(sOut, sOut.contains("received on QM2/ORDERS through ORDERS.ALIAS: order 7 (alias), report options 0, reply-to queue ''"));
		// The put through the alias must leave report options 0 and an empty reply-to queue in the
		// received message, and one message on QM2's activity queue.
		assertTrue(sOut, sOut.contains("activity queue of QM2: 1 message(s)"));
	}

	/**
	 * Without introscope.agent.common.directory in the profile no MQAgent.properties is found: the
	 * tracers still load and give their put, get and JMS metrics, with no handshake.
	 */
	@Test
	public void withoutTheCommonDirectoryTheTracersStillLoad() throws Exception
	{
		// Created inside the class folder, so removeFolder deletes it with the rest.
		File folder = sFolder.newFolder("nocommon");
		File profile = AgentRun.profile(folder, "websphereMQ.properties");
		List<String> lines = Files.readAllLines(profile.toPath());
		// Every line beginning with the key is dropped before the profile is written back, so the
		// run has no common directory at all.
		lines.removeIf(line -> line.startsWith("introscope.agent.common.directory"));
		Files.write(profile.toPath(), lines);
		File output = new File(folder, "host.out");
		// This run passes no message text and does not turn debug on.
		Process process = AgentRun.java(folder, profile, System.getProperty("java.class.path"), "standin.mq.MQHost")
			.redirectErrorStream(true).redirectOutput(output).start();
		// The host must still exit with 0 although the settings file is missing.
		assertEquals(0, process.waitFor());
		String out = Files.readString(output.toPath());
		assertTrue(out, out.contains("Failed to load property file MQAgent.properties"));
		assertTrue(out, out.contains("no handshake with the MQ monitor agent"));
		List<String> metrics = AgentRun.metrics(folder);
		assertTrue(metrics.toString(), metrics.contains("MQ|mqhost1|QM1|ORDERS|Put:Responses Per Interval = 1"));
		assertTrue(metrics.toString(), metrics.contains("MQ|mqhost2|QM2|ORDERS|Get:Errors Per Interval = 1"));
		assertTrue(metrics.toString(), metrics.contains("JMS|mqhost1|QM1|Queues|ORDERS.JMS|Receive:Responses Per Interval = 1"));
	}

	/**
	 * An exclude expression that does not compile is left out; the rest of MQAgent.properties holds,
	 * so the put still carries its correlation id and the handshake still happens.
	 */
	@Test
	public void aBadExcludeExpressionLeavesTheRestOfTheSettings() throws Exception
	{
		File folder = sFolder.newFolder("badregex");
		// The shipped settings are copied and one line is appended whose value has an unclosed
		// "[", which java.util.regex.Pattern cannot compile.
		List<String> settings = Files.readAllLines(new File("config", "MQAgent.properties").toPath());
		settings.add("QM1.mqtracing.exclude.queues.regex=ORDERS[");
		Files.write(new File(folder, "MQAgent.properties").toPath(), settings);
		// The common directory points at this folder, so the altered copy, not
		// config/MQAgent.properties, is the settings file the agent is given.
		File profile = AgentRun.profile(folder, "websphereMQ.properties", "introscope.agent.common.directory=" + folder,
			"introscope.agent.log.debug=true");
		File output = new File(folder, "host.out");
		Process process = AgentRun.java(folder, profile, System.getProperty("java.class.path"), "standin.mq.MQHost", "order 7")
			.redirectErrorStream(true).redirectOutput(output).start();
		assertEquals(0, process.waitFor());
		String out = Files.readString(output.toPath());
		assertTrue(out, out.contains("monitor MQMONITOR1: handshake from MQClient-1"));
		assertTrue(out, out.contains("MQ Put CorrelationString = "));
	}

	/**
	 * Adds the number after " = " on every line naming exactly this metric. Matching on " = "
	 * keeps out longer metric names that only start the same way, and the +3 skips that separator.
	 * Lines ending "= 2" and "= 1" give 3; no matching line gives 0.
	 */
	private static long sum(String metric)
	{
		long sum = 0;
		for (String line : sLines)
			if (line.startsWith(metric + " = "))
				sum += Long.parseLong(line.substring(metric.length() + 3));
		return sum;
	}
}
