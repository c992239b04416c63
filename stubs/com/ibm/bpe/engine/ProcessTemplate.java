// Stand-in for the process server's process template: its display name, its id (getDisplayId) and the time it is valid from.
package com.ibm.bpe.engine;

import java.util.Date;

public class ProcessTemplate
{
	private final Object fDisplayId;
	private final String fDisplayName;
	private final Date fValidFrom;

	public ProcessTemplate(Object displayId, String displayName, Date validFrom)
	{
		fDisplayId = displayId;
		fDisplayName = displayName;
		fValidFrom = validFrom;
	}

	public String getDisplayName()
	{
		return fDisplayName;
	}

	public Object getDisplayId()
	{
		return fDisplayId;
	}

	public Date getValidFrom()
	{
		return fValidFrom;
	}
}
