/*
 * Base of the serializable instrumentation descriptions: the group name is fixed at construction,
 * while the label may be changed later with setLabelName.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Serializable;

/**
 * One piece of dynamic instrumentation: its label (which decides its directives file) and group.
 */
public abstract class AbstractInstrumentationInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, unlike the group, so the label can be reassigned after creation.
	 */
	private String fLabelName;
	private final String fGroupName;

	protected AbstractInstrumentationInfo(String groupName, String labelName)
	{
		fGroupName = groupName;
		fLabelName = labelName;
	}

	public String getGroupName()
	{
		return fGroupName;
	}

	public String getLabelName()
	{
		return fLabelName;
	}

	public void setLabelName(String labelName)
	{
		fLabelName = labelName;
	}
}
