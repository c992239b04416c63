// Stand-in for the WebSphere PMI count statistic: a count the server increments.
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSCountStatistic;

public class CountStatisticImpl extends StatisticImpl implements WSCountStatistic
{
	private long fCount;

	public CountStatisticImpl(PmiDataInfo dataInfo)
	{
		super(dataInfo);
	}

	public synchronized void increment()
	{
		fCount++;
	}

	public synchronized long getCount()
	{
		return fCount;
	}
}
