// Stand-in for an application server's request thread pool, as the thread-pool tracer sees it: a
// pool whose execute(Runnable) is traced and whose getters the tracer reads.
package standin.tomcat;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The getters are those the metric names in config/tomcat-threadpool.pbd name ({TC_getX}); the
 * tracer reads them after each execute.
 */
public class WorkerPool
{
	private final ThreadPoolExecutor fExecutor;

	public WorkerPool(int maxThreads)
	{
		fExecutor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public void execute(Runnable task)
	{
		fExecutor.execute(task);
	}

	public int getMaxThreads()
	{
		return fExecutor.getMaximumPoolSize();
	}

	public int getCurrentThreadCount()
	{
		return fExecutor.getPoolSize();
	}

	public int getCurrentThreadsBusy()
	{
		return fExecutor.getActiveCount();
	}

	public void shutdown() throws InterruptedException
	{
		fExecutor.shutdown();
		fExecutor.awaitTermination(60, TimeUnit.SECONDS);
	}
}
