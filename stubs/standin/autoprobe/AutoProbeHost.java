// Stand-in host program for AutoProbe's inherit and bootstrap paths: it runs batches of requests,
// in turn on a QueuedWorkerPool and an OrderedWorkerPool, and counts them on a BootCounter, so that
// under the agent the directives that reach these classes through their superclass, their
// superclass's superclass or the bootstrap class path make tracers fire.
package standin.autoprobe;

import java.util.concurrent.CountDownLatch;

/**
 * Usage: AutoProbeHost [batches], 3 batches of 2 requests by default; the queued pool runs a batch's
 * requests side by side on 2 threads, the ordered pool one after the other on its one thread.
 */
public class AutoProbeHost
{
	public static void main(String[] args) throws InterruptedException
	{
		int batches = (args.length > 0) ? Integer.parseInt(args[0]) : 3;
		QueuedWorkerPool pool = new QueuedWorkerPool(2);
		OrderedWorkerPool orderedPool = new OrderedWorkerPool(1);
		final BootCounter counter = new BootCounter();
		final CountDownLatch done = new CountDownLatch(batches * 2);
		for (int b = 0; b < batches; b++)
		{
			Runnable request = new Runnable()
			{
				public void run()
				{
					counter.count();
					done.countDown();
				}
			};
			if (b % 2 == 0)
				pool.executeAll(new Runnable[] { request, request });
			else
				orderedPool.executeInOrder(new Runnable[] { request, request });
		}
		done.await();
		pool.shutdown();
		orderedPool.shutdown();
		System.out.println(counter.getCount() + " requests counted");
	}
}
