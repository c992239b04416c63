// Stand-in host program for AutoProbe's inherit and bootstrap paths: it runs batches of requests on
// a QueuedWorkerPool and counts them on a BootCounter, so that under the agent the directives that
// reach these classes through their superclass or the bootstrap class path make tracers fire.
package standin.autoprobe;

import java.util.concurrent.CountDownLatch;

/**
 * Usage: AutoProbeHost [batches], 3 batches of 2 requests on 2 threads by default.
 */
public class AutoProbeHost
{
	public static void main(String[] args) throws InterruptedException
	{
		int batches = (args.length > 0) ? Integer.parseInt(args[0]) : 3;
		QueuedWorkerPool pool = new QueuedWorkerPool(2);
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
			pool.executeAll(new Runnable[] { request, request });
		}
		done.await();
		pool.shutdown();
		System.out.println(counter.getCount() + " requests counted");
	}
}
