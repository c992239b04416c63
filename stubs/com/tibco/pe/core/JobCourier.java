// Stands in for the engine's job dispatcher: it runs a job's tasks and removes the job when it is done.
package com.tibco.pe.core;

public class JobCourier
{
	private final JobPool fPool;

	public JobCourier(JobPool pool)
	{
		fPool = pool;
	}

	/**
	 * Runs the job; a failing task ends it with an error.
	 */
	public void run(Job job, Task[] tasks)
	{
		fPool.jobStarted();
		try
		{
			for (Task task : tasks)
				task.eval(job);
		}
		catch (Exception e)
		{
			fPool.jobFailed();
		}
		finally
		{
			fPool.removeJob(job);
		}
	}
}
