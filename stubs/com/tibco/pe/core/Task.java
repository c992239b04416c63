// Stands in for a BusinessWorks activity of a process: eval runs it for a job and throws when it fails.
package com.tibco.pe.core;

public class Task
{
	private final Workflow fWorkflow;
	private final String fName;
	private final int fDivisor;

	/**
	 * The activity divides 100 by its divisor: a divisor of 0 makes it fail.
	 */
	public Task(Workflow workflow, String name, int divisor)
	{
		fWorkflow = workflow;
		fName = name;
		fDivisor = divisor;
	}

	public Workflow getWorkflow()
	{
		return fWorkflow;
	}

	public int eval(Job job) throws Exception
	{
		if (fDivisor == 0)
			throw new Exception("Activity " + fName + " failed: division by zero");
		return 100 / fDivisor;
	}
}
