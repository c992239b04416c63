// Stand-in for the BPEL process engine: it runs a process instance's activities in order, hands those marked so to another thread through a navigation message, and handles the fault an activity raises for the process.
package com.ibm.bpe.engine;

import java.util.List;

import com.ibm.bpe.api.BpelException;

public class ProcessEngine
{
	private int fFaults;

	/**
	 * Runs the process of template in context: each activity on this thread, except those whose
	 * template's display name is in onOtherThread, which run on a thread of their own that this one
	 * waits for. Returns the number of faults raised.
	 */
	public int runProcess(ProcessTemplate template, EngineContext context, List<ActivityInstance> activities, List<String> onOtherThread)
		throws InterruptedException
	{
		for (ActivityInstance activity : activities)
		{
			ActivityTemplate activityTemplate = activity.getActivityTemplate(context.getTom());
			if (activityTemplate.getProcessTemplateB(context.getTom()) != template)
				throw new IllegalArgumentException(activityTemplate.getDisplayName() + " is not an activity of " + template.getDisplayName());
			if (onOtherThread.contains(activityTemplate.getDisplayName()))
			{
				Thread thread = new Thread(scheduleNavigation(new EngineMessageWrapper(context.getPiid(), activity), context));
				thread.start();
				thread.join();
			}
			else
			{
				navigate(template, activity, context);
			}
		}
		return fFaults;
	}

	/**
	 * Makes the worker that continues the instance on another thread.
	 */
	Runnable scheduleNavigation(EngineMessageWrapper wrapper, EngineContext context)
	{
		return new NavigationWorker(wrapper, this, context);
	}

	/**
	 * Runs the activity of the instance of template; a fault it raises is handled for the process.
	 */
	void navigate(ProcessTemplate template, ActivityInstance activity, EngineContext context)
	{
		try
		{
			doActivate(activity, context);
		}
		catch (BpelException e)
		{
			processFault(template, context, e);
		}
	}

	public void doActivate(ActivityInstance activity, EngineContext context) throws BpelException
	{
		activity.run(activity.getActivityTemplate(context.getTom()).getDisplayName());
	}

	/**
	 * Called only when an activity of the instance of template raised fault: counts it.
	 */
	public synchronized void processFault(ProcessTemplate template, EngineContext context, BpelException fault)
	{
		fFaults++;
	}
}
