// Stand-in for the WebSphere PMI average statistic: the mean of the values the server adds.
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;

public class AverageStatisticImpl extends StatisticImpl implements WSAverageStatistic
{
	private long fCount;
	private long fTotal;

	public AverageStatisticImpl(PmiDataInfo dataInfo)
	{
		super(dataInfo);
	}

	public synchronized void add(long value)
	{
		fCount++;
		fTotal += value;
	}

	/**
	 * 0 while no value was added.
	 */
	public synchronized double getMean()
	{
		return fCount == 0 ? 0 : (double) fTotal / fCount;
	}
}
