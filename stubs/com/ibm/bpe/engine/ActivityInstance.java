// Stand-in for an activity of a running process instance: its template, resolved through the template cache (getActivityTemplate(Tom)), and the work it does.
package com.ibm.bpe.engine;

import com.ibm.bpe.api.BpelException;
import com.ibm.bpe.database.Tom;

public class ActivityInstance
{
	private final Object fTemplateId;
	private final String fFaultName;
	private int fRuns;

	/**
	 * @param faultName the fault the activity raises, or null if it completes
	 */
	public ActivityInstance(Object templateId, String faultName)
	{
		fTemplateId = templateId;
		fFaultName = faultName;
	}

	public ActivityTemplate getActivityTemplate(Tom tom)
	{
		return tom.getActivityTemplate(fTemplateId);
	}

	/**
	 * Runs the activity, named name, once; throws its fault if it has one.
	 */
	int run(String name) throws BpelException
	{
		fRuns++;
		if (fFaultName != null)
			throw new BpelException(fFaultName, new IllegalStateException(name + " failed on run " + fRuns));
		return fRuns;
	}
}
