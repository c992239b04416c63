// Stands in for a BusinessWorks job: the tracers keep their start times in its variables map "m" and read its workflow and track.
package com.tibco.pe.core;

import java.util.HashMap;

public class Job
{
	private HashMap m;
	private final Workflow fWorkflow;
	private final Track fTrack;

	public Job(Workflow workflow)
	{
		fWorkflow = workflow;
		fTrack = new Track(workflow.getName());
	}

	public Workflow getWorkflow()
	{
		return fWorkflow;
	}

	public Track getCurrentTrack()
	{
		return fTrack;
	}

	/**
	 * Runs the subprocess's tasks as a step of this job.
	 */
	public void callProcess(String subprocessName, Task[] tasks) throws Exception
	{
		fTrack.enter(subprocessName, "start");
		try
		{
			for (Task task : tasks)
				task.eval(this);
		}
		finally
		{
			fTrack.leave();
		}
	}

	/**
	 * The subprocess called from parent has ended.
	 */
	public static void processReturned(Job parent)
	{
	}
}
