// Stand-in for the base of the WebSphere PMI statistic implementations: the id and description.
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSStatistic;

public abstract class StatisticImpl implements WSStatistic
{
	private final PmiDataInfo fDataInfo;

	protected StatisticImpl(PmiDataInfo dataInfo)
	{
		fDataInfo = dataInfo;
	}

	public int getId()
	{
		return fDataInfo.getId();
	}

	public String getName()
	{
		return fDataInfo.getName();
	}

	public PmiDataInfo getDataInfo()
	{
		return fDataInfo;
	}
}
