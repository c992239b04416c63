// Stand-in for the process server's template cache: the activity and process templates by id, which activity instances and activity templates resolve through it (getActivityTemplate(Tom), getProcessTemplateB(Tom)).
package com.ibm.bpe.database;

import java.util.HashMap;
import java.util.Map;

import com.ibm.bpe.engine.ActivityTemplate;
import com.ibm.bpe.engine.ProcessTemplate;

public class Tom
{
	private final Map<Object, ActivityTemplate> fActivityTemplates = new HashMap<Object, ActivityTemplate>();
	private final Map<Object, ProcessTemplate> fProcessTemplates = new HashMap<Object, ProcessTemplate>();

	public void add(ProcessTemplate template)
	{
		fProcessTemplates.put(template.getDisplayId(), template);
	}

	public void add(ActivityTemplate template)
	{
		fActivityTemplates.put(template.getId(), template);
	}

	public ActivityTemplate getActivityTemplate(Object id)
	{
		ActivityTemplate template = fActivityTemplates.get(id);
		if (template == null)
			throw new IllegalArgumentException("No activity template " + id);
		return template;
	}

	public ProcessTemplate getProcessTemplate(Object id)
	{
		ProcessTemplate template = fProcessTemplates.get(id);
		if (template == null)
			throw new IllegalArgumentException("No process template " + id);
		return template;
	}
}
