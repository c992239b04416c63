// Stand-in for the WebSphere PMI double statistic: a value the server sets.
package com.ibm.ws.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.stat.WSDoubleStatistic;

public class DoubleStatisticImpl extends StatisticImpl implements WSDoubleStatistic
{
	private double fDouble;

	public DoubleStatisticImpl(PmiDataInfo dataInfo)
	{
		super(dataInfo);
	}

	public synchronized void set(double value)
	{
		fDouble = value;
	}

	public synchronized double getDouble()
	{
		return fDouble;
	}
}
