// Stand-in for an activity of a running process instance: its display name, the process instance id (getDisplayId) and the work it does.
package com.ibm.bpe.engine;

import com.ibm.bpe.api.BpelException;

public class ActivityInstance
{
	private final String fDisplayName;
	private final Object fProcessInstanceId;
	private final String fFaultName;
	private int fRuns;

	/**
	 * @param faultName the fault the activity raises, or null if it completes
	 */
	public ActivityInstance(String displayName, Object processInstanceId, String faultName)
	{
		fDisplayName = displayName;
		fProcessInstanceId = processInstanceId;
		fFaultName = faultName;
	}

	public String getDisplayName()
	{
		return fDisplayName;
	}

	public Object getDisplayId()
	{
		return fProcessInstanceId;
	}

	/**
	 * Runs the activity once; throws its fault if it has one.
	 */
	public int run() throws BpelException
	{
		fRuns++;
		if (fFaultName != null)
			throw new BpelException(fFaultName, new IllegalStateException(fDisplayName + " failed on run " + fRuns));
		return fRuns;
	}

	public int getRuns()
	{
		return fRuns;
	}
}
