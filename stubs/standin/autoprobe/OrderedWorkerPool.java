// Stand-in for an application server class that a directive reaches only through its superclass's
// superclass (IdentifyDeepInheritedAs: standin.tomcat.WorkerPool): a pool that runs a batch of
// requests one after the other on one of its threads.
package standin.autoprobe;

/**
 * A QueuedWorkerPool, and so a WorkerPool two levels up; only this class declares executeInOrder.
 */
public class OrderedWorkerPool extends QueuedWorkerPool
{
	public OrderedWorkerPool(int maxThreads)
	{
		super(maxThreads);
	}

	public void executeInOrder(final Runnable[] tasks)
	{
		execute(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < tasks.length; i++)
					tasks[i].run();
			}
		});
	}
}
