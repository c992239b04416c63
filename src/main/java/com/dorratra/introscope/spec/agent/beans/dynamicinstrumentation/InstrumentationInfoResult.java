/*
 * Adds bulk addition of infos and a filter by resource name over the inherited list.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A result listing InstrumentationInfos.
 */
public class InstrumentationInfoResult extends AbstractInstrumentationInfoResult
{
	private static final long serialVersionUID = 1L;

	public InstrumentationInfoResult()
	{
	}

	public InstrumentationInfoResult(int status)
	{
		super(status);
	}

	public void addIntrumentationInfo(List infos)
	{
		getInstrumentationInfos().addAll(infos);
	}

	public List getInstrumentationInfoByResourceName(String resourceName)
	{
		List result = new ArrayList();
		for (Iterator i = getInstrumentationInfos().iterator(); i.hasNext();)
		{
			InstrumentationInfo info = (InstrumentationInfo) i.next();
			// Null matches only infos whose resource name is null; otherwise the names must be
			// equal, case included. The result is a new list in list order, empty when nothing
			// matches, and an entry that is not an InstrumentationInfo makes the cast throw.
			if (resourceName == null ? info.getResourceName() == null : resourceName.equals(info.getResourceName()))
				result.add(info);
		}
		return result;
	}
}
