// Stand-in for an activity's template: its display name and the process template it belongs to, resolved through the template cache (getProcessTemplateB(Tom)).
package com.ibm.bpe.engine;

import com.ibm.bpe.database.Tom;

public class ActivityTemplate
{
	private final Object fId;
	private final String fDisplayName;
	private final Object fProcessTemplateId;

	public ActivityTemplate(Object id, String displayName, Object processTemplateId)
	{
		fId = id;
		fDisplayName = displayName;
		fProcessTemplateId = processTemplateId;
	}

	public Object getId()
	{
		return fId;
	}

	public String getDisplayName()
	{
		return fDisplayName;
	}

	public ProcessTemplate getProcessTemplateB(Tom tom)
	{
		return tom.getProcessTemplate(fProcessTemplateId);
	}
}
