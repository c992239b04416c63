// Stand-in for an application whose threads deadlock, with the Enterprise Manager's thread dump request made in the same process: its main deadlocks the given number of threads in a ring of locks, then asks the agent's thread dump service for a dump, as the Enterprise Manager would, and prints it.
package standin.threaddump;

import java.util.concurrent.CyclicBarrier;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.threaddump.common.IAgentThreadDumpService;

/**
 * Arguments: the number of threads to deadlock (at least 2, default 2), and the milliseconds to
 * stay after the dump so that the deadlock poller counts them before the metrics are sent at exit
 * (default 16000, over the shipped profile's poller interval of 15 s).
 */
public class DeadlockHost
{
	public static void main(String[] args) throws Exception
	{
		int count = (args.length > 0) ? Integer.parseInt(args[0]) : 2;
		long linger = (args.length > 1) ? Long.parseLong(args[1]) : 16000;
		if (count < 2)
			throw new IllegalArgumentException("At least 2 threads are needed for a deadlock, not " + count);

		deadlock(count);
		IAgentThreadDumpService service = connect();
		System.out.println("Thread dump supported: " + service.isThreadDumpSupported());
		IAgent agent = AgentShim.getAgent();
		String creationInfo = "asked by the Enterprise Manager for " + count + " deadlocked threads";
		String dump = service.getThreadDump(agent.IAgent_getName(), creationInfo).toString();
		// the bean offers its service before it has made its dump helper, and answers an error dump till then
		for (int i = 0; i < 50 && dump.startsWith("Thread dump error: "); i++)
		{
			Thread.sleep(100);
			dump = service.getThreadDump(agent.IAgent_getName(), creationInfo).toString();
		}
		System.out.println(dump);
		Thread.sleep(linger);
		System.exit(0);
	}

	/**
	 * Starts count threads, Deadlocked-1 to Deadlocked-count, in a ring: each takes its own lock,
	 * waits for the others to take theirs, then asks for the next one's. Returns once all are
	 * blocked.
	 */
	private static void deadlock(final int count) throws InterruptedException
	{
		final Object[] locks = new Object[count];
		for (int i = 0; i < count; i++)
			locks[i] = new Object();
		final CyclicBarrier allHold = new CyclicBarrier(count);
		Thread[] threads = new Thread[count];
		for (int i = 0; i < count; i++)
		{
			final Object own = locks[i];
			final Object next = locks[(i + 1) % count];
			threads[i] = new Thread("Deadlocked-" + (i + 1))
			{
				public void run()
				{
					synchronized (own)
					{
						try
						{
							allHold.await();
						}
						catch (Exception e)
						{
							return;
						}
						synchronized (next)
						{
							System.out.println(getName() + " was not deadlocked");
						}
					}
				}
			};
			threads[i].setDaemon(true);
			threads[i].start();
		}
		for (int i = 0; i < count; i++)
			while (threads[i].getState() != Thread.State.BLOCKED)
				Thread.sleep(10);
	}

	/**
	 * What the Enterprise Manager does once the agent is connected: it waits for the thread dump
	 * service the agent's thread dump bean registers, then calls it through its service interface.
	 */
	private static IAgentThreadDumpService connect() throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			Object service = AgentShim.getAgent().IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice()
				.getService(IAgentThreadDumpService.class);
			if (service != null)
				return (IAgentThreadDumpService) service;
			Thread.sleep(100);
		}
		throw new IllegalStateException("The agent offered no thread dump service");
	}
}
