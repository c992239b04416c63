package com.dorratra.introscope.ext.agent.threaddump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.threaddump.common.IAgentThreadDumpService;

/**
 * A JVM under the agent whose profile names the thread dump service, with two threads deadlocked
 * on purpose: the Enterprise Manager stand-in's file gets "Threads:Deadlock Count = 2", and a dump
 * asked of the bean the service registered, as the Enterprise Manager asks it, shows both threads.
 */
public class ThreadDumpBeanTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/** The host: deadlocks two threads, asks the registered bean for a dump and prints it. */
	public static void main(String[] args) throws Exception
	{
		final Object a = new Object();
		final Object b = new Object();
		deadlockThread("Deadlocked-A", a, b).start();
		deadlockThread("Deadlocked-B", b, a).start();
		IAgentThreadDumpService service = null;
		for (int i = 0; i < 50 && service == null; i++)
		{
			Thread.sleep(100);
			service = (IAgentThreadDumpService) AgentShim.getAgent().IAgent_getIsengardServerConnection().getConnectedServer()
				.getPostOffice().getService(IAgentThreadDumpService.class);
		}
		Thread.sleep(500);
		System.out.println("supported=" + service.isThreadDumpSupported());
		System.out.println(service.getThreadDump("Agent", "asked by the test"));
		Thread.sleep(2500);
		System.exit(0);
	}

	private static Thread deadlockThread(String name, final Object first, final Object second)
	{
		Thread thread = new Thread(name)
		{
			public void run()
			{
				synchronized (first)
				{
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						return;
					}
					synchronized (second)
					{
					}
				}
			}
		};
		thread.setDaemon(true);
		return thread;
	}

	@Test
	public void deadlockedThreadsAreCountedAndDumped() throws Exception
	{
		File profile = fFolder.newFile("agent.properties");
		Files.write(profile.toPath(), List.of("introscope.agent.enterprisemanager.metricsFile=metrics.txt",
			"introscope.agent.metrics.intervalSeconds=1", "introscope.agent.threaddump.deadlockpollerinterval=1000",
			"introscope.agent.extensions.plugins.service=com.dorratra.introscope.ext.agent.threaddump_14.AgentThreadDumpServiceVersionCheck"));
		File log = new File(fFolder.getRoot(), "agent.log");

		Process process = AgentRun.java(fFolder.getRoot(), profile, System.getProperty("java.class.path"), ThreadDumpBeanTest.class.getName())
			.redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(0, process.waitFor());

		String output = Files.readString(log.toPath());
		assertTrue(output, output.contains("supported=true"));
		assertTrue(output, output.contains("\"Deadlocked-A\"") && output.contains("BLOCKED on java.lang.Object")
			&& output.contains("owned by \"Deadlocked-B\""));
		List<String> metrics = Files.readAllLines(new File(fFolder.getRoot(), "metrics.txt").toPath());
		assertTrue(metrics.toString(), metrics.contains("Threads:Deadlock Count = 2"));
	}
}
