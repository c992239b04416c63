// Stand-in for an application's own management bean, which the JMX service reads from the platform MBeanServer.
package standin.jmx;

import java.util.LinkedList;

/**
 * A queue of work items: items are added and later completed, oldest first.
 */
public class WorkQueue implements WorkQueueMBean
{
	private final String fName;
	private final LinkedList<String> fItems = new LinkedList<String>();
	private long fCompleted = 0;

	public WorkQueue(String name)
	{
		fName = name;
	}

	public synchronized void add(String item)
	{
		fItems.add(item);
	}

	/**
	 * @return the item completed, or null when the queue is empty
	 */
	public synchronized String complete()
	{
		if (fItems.isEmpty())
			return null;
		fCompleted++;
		return fItems.removeFirst();
	}

	public String getName()
	{
		return fName;
	}

	public synchronized int getSize()
	{
		return fItems.size();
	}

	public synchronized long getCompleted()
	{
		return fCompleted;
	}
}
