/*
 * Keeps each added group info twice: in the inherited list, in order of addition, and in a map by
 * group name.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.HashMap;
import java.util.Map;

/**
 * A result listing GroupInstrumentationInfos, also by group name.
 */
public class GroupInstrumentationInfoResult extends AbstractInstrumentationInfoResult
{
	private static final long serialVersionUID = 1L;

	private final Map fByGroupName = new HashMap();

	public GroupInstrumentationInfoResult()
	{
	}

	public GroupInstrumentationInfoResult(int status)
	{
		super(status);
	}

	/**
	 * @return the infos by group name
	 */
	public Map getIntrumentationInfo()
	{
		return fByGroupName;
	}

	public void addGroupIntrumentationInfo(int lineNumber, String groupName, boolean active, boolean staticActive, boolean permanent,
		String labelName, boolean canBeToggled, boolean permanentGroupInstrumentation)
	{
		GroupInstrumentationInfo info = new GroupInstrumentationInfo(lineNumber, groupName, active, staticActive, permanent, labelName,
			canBeToggled, permanentGroupInstrumentation, false);
		getInstrumentationInfos().add(info);
		// A second info with the same group name replaces the first in the map, while both stay in
		// the list.
		fByGroupName.put(groupName, info);
	}
}
