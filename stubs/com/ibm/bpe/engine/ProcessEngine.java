// Stand-in for the BPEL process engine: it runs a process instance's activities in order, hands those marked so to another thread through a navigation message, and completes each activity with its fault or null.
package com.ibm.bpe.engine;

import java.util.List;

import com.ibm.bpe.api.BpelException;

public class ProcessEngine
{
	private int fFaults;

	/**
	 * Runs the process: each activity on this thread, except those named in onOtherThread, which run
	 * on a thread of their own that this one waits for. Returns the number of faults raised.
	 */
	public int runProcess(ProcessTemplate template, Object piid, List<ActivityInstance> activities, List<String> onOtherThread)
		throws InterruptedException
	{
		for (ActivityInstance activity : activities)
		{
			if (onOtherThread.contains(activity.getDisplayName()))
			{
				Thread thread = new Thread(scheduleNavigation(new EngineMessageWrapper(piid, activity), template));
				thread.start();
				thread.join();
			}
			else
			{
				navigate(activity, template);
			}
		}
		return fFaults;
	}

	/**
	 * Makes the worker that continues the instance on another thread.
	 */
	Runnable scheduleNavigation(EngineMessageWrapper wrapper, ProcessTemplate template)
	{
		return new NavigationWorker(wrapper, this, template);
	}

	void navigate(ActivityInstance activity, ProcessTemplate template)
	{
		BpelException fault = null;
		try
		{
			executeActivity(activity, template);
		}
		catch (BpelException e)
		{
			fault = e;
		}
		activityCompleted(activity, template, fault);
	}

	public void executeActivity(ActivityInstance activity, ProcessTemplate template) throws BpelException
	{
		activity.run();
	}

	/**
	 * @param fault the fault the activity raised, or null
	 */
	public synchronized void activityCompleted(ActivityInstance activity, ProcessTemplate template, BpelException fault)
	{
		if (fault != null)
			fFaults++;
	}
}
