// Stand-in host program for the thread-pool tracer: it runs requests on a WorkerPool, so that under
// the agent each WorkerPool.execute call makes the tracer report the pool's getters.
package standin.tomcat;

import java.util.concurrent.CountDownLatch;

/**
 * Usage: ThreadPoolHost [requests [maxThreads]], 20 requests on 4 threads by default. Each request
 * sums the numbers up to a million and holds its thread for 50 ms, so that threads are busy while
 * later requests arrive.
 */
public class ThreadPoolHost
{
	public static void main(String[] args) throws InterruptedException
	{
		int requests = (args.length > 0) ? Integer.parseInt(args[0]) : 20;
		int maxThreads = (args.length > 1) ? Integer.parseInt(args[1]) : 4;
		WorkerPool pool = new WorkerPool(maxThreads);
		final CountDownLatch done = new CountDownLatch(requests);
		final long[] sums = new long[requests];
		for (int i = 0; i < requests; i++)
		{
			final int request = i;
			pool.execute(new Runnable()
			{
				public void run()
				{
					long sum = 0;
					for (int n = 1; n <= 1000000; n++)
						sum += n;
					sums[request] = sum;
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					done.countDown();
				}
			});
			System.out.println("request " + i + ": " + pool.getCurrentThreadsBusy() + " of " + pool.getCurrentThreadCount()
				+ " threads busy, at most " + pool.getMaxThreads());
		}
		done.await();
		pool.shutdown();
		System.out.println(requests + " requests done, each summed to " + sums[0]);
	}
}
