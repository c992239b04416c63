// Stand-in for the WebSphere PMI range statistic: a current level the server raises and lowers.
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;

public class RangeStatisticImpl extends StatisticImpl implements WSRangeStatistic
{
	private long fCurrent;

	public RangeStatisticImpl(PmiDataInfo dataInfo)
	{
		super(dataInfo);
	}

	public synchronized void increment(long delta)
	{
		fCurrent += delta;
	}

	public synchronized long getCurrent()
	{
		return fCurrent;
	}
}
