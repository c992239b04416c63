// Stand-in for an application that registers its own management bean on the platform MBeanServer, for the JMX service to read.
package standin.jmx;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Arguments: how long to run, in milliseconds (default 10000), and the number of items to add
 * (default 5). Registers the queue as standin.jmx:type=WorkQueue,name=orders, adds the items,
 * completes two of them and then waits, so that the agent's polls see Size = items - 2 and
 * Completed = 2.
 */
public class WorkQueueHost
{
	public static void main(String[] args) throws Exception
	{
		long runMillis = (args.length > 0) ? Long.parseLong(args[0]) : 10000;
		int items = (args.length > 1) ? Integer.parseInt(args[1]) : 5;
		WorkQueue queue = new WorkQueue("orders");
		ManagementFactory.getPlatformMBeanServer().registerMBean(queue, new ObjectName("standin.jmx:type=WorkQueue,name=orders"));
		for (int i = 0; i < items; i++)
			queue.add("order " + (i + 1));
		for (int i = 0; i < 2; i++)
			System.out.println("Completed " + queue.complete());
		System.out.println(queue.getSize() + " orders waiting");
		Thread.sleep(runMillis);
	}
}
