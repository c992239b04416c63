// Stand-in for an application server class that a directive matches only through its superclass
// (IdentifyInheritedAs: standin.tomcat.WorkerPool): a thread pool that takes requests in batches.
package standin.autoprobe;

import standin.tomcat.WorkerPool;

/**
 * A WorkerPool that runs a batch of requests; only this subclass declares executeAll.
 */
public class QueuedWorkerPool extends WorkerPool
{
	public QueuedWorkerPool(int maxThreads)
	{
		super(maxThreads);
	}

	public void executeAll(Runnable[] tasks)
	{
		for (int i = 0; i < tasks.length; i++)
			execute(tasks[i]);
	}
}
