package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;

class LongAverage extends ADataAccumulator implements ILongAverageDataAccumulator
{
	private long fSum;
	private int fCount;

	LongAverage(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}

	public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value)
	{
		if (IDataAccumulator_isShutOff())
			return;
		fSum += value;
		fCount++;
	}

	synchronized void harvest(List<String> values)
	{
		if (fCount == 0)
			return;
		values.add(String.valueOf(fSum / fCount));
		fSum = 0;
		fCount = 0;
	}
}
