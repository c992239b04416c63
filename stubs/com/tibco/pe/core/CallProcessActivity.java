// Stands in for the BusinessWorks "Call Process" activity: it starts a subprocess in the calling job, runs the subprocess's activities and is told when the subprocess has returned, failed or not.
package com.tibco.pe.core;

public class CallProcessActivity extends Task
{
	/**
	 * The name of the called process (read by reflection).
	 */
	private final String processName;
	private final Task[] fSubprocessTasks;

	public CallProcessActivity(Workflow workflow, String name, Workflow subprocess, Task[] subprocessTasks)
	{
		super(workflow, name, 1);
		processName = subprocess.getName();
		fSubprocessTasks = subprocessTasks;
	}

	public int eval(Job job) throws Exception
	{
		job.callProcess(processName);
		try
		{
			int result = 0;
			for (Task task : fSubprocessTasks)
				result += task.eval(job);
			return result;
		}
		finally
		{
			processReturned(job);
		}
	}

	/**
	 * The subprocess this activity called from parent has ended: the parent's track leaves it.
	 */
	public void processReturned(Job parent)
	{
		parent.getCurrentTrack().leave();
	}
}
