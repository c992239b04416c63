package com.dorratra.introscope.agent.stat;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.dorratra.introscope.spec.metric.AgentMetric;

class LongIntervalCounter extends ADataAccumulator implements ILongIntervalCounterDataAccumulator
{
	private final AtomicLong fCount = new AtomicLong();

	LongIntervalCounter(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}

	public void ILongIntervalCounterDataAccumulator_addSingleIncident()
	{
		if (!IDataAccumulator_isShutOff())
			fCount.incrementAndGet();
	}

	void harvest(List<String> values)
	{
		values.add(String.valueOf(fCount.getAndSet(0)));
	}
}
