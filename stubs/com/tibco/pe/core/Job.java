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
	 * Starts the named subprocess in this job: the job's track enters it; the calling activity runs
	 * the subprocess's activities.
	 */
	public void callProcess(String processName)
	{
		fTrack.enter(processName, "start");
	}
}
