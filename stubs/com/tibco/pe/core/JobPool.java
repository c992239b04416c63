// Stands in for the engine's job pool: its name, state and job counts are read by reflection.
package com.tibco.pe.core;

public class JobPool
{
	private final String fName;
	private final int fThreadCount;
	private int fRunning;
	private int fActive;
	private long fErrors;

	public JobPool(String name, int threadCount)
	{
		fName = name;
		fThreadCount = threadCount;
	}

	public String getName()
	{
		return fName;
	}

	/**
	 * 1: active.
	 */
	public Integer getState()
	{
		return Integer.valueOf(1);
	}

	synchronized void jobStarted()
	{
		fRunning++;
		fActive++;
	}

	synchronized void jobFailed()
	{
		fErrors++;
	}

	public synchronized void removeJob(Job job)
	{
		fRunning--;
		fActive--;
	}

	public synchronized Integer getRunningJobCount()
	{
		return Integer.valueOf(fRunning);
	}

	public synchronized Integer getActiveJobCount()
	{
		return Integer.valueOf(fActive);
	}

	public synchronized Long getErrorCount()
	{
		return Long.valueOf(fErrors);
	}

	public Integer getThreadCount()
	{
		return Integer.valueOf(fThreadCount);
	}
}
