// Stands in for the BusinessWorks "Call Process" activity: it runs a subprocess as a step of the calling job.
package com.tibco.pe.core;

public class CallProcessTask extends Task
{
	private final String fSubprocessName;
	private final Task[] fSubprocessTasks;

	public CallProcessTask(Workflow workflow, String name, String subprocessName, Task[] subprocessTasks)
	{
		super(workflow, name, 1);
		fSubprocessName = subprocessName;
		fSubprocessTasks = subprocessTasks;
	}

	public int eval(Job job) throws Exception
	{
		job.callProcess(fSubprocessName, fSubprocessTasks);
		Job.processReturned(job);
		return fSubprocessTasks.length;
	}
}
