package com.dorratra.introscope.agent.stat;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.dorratra.introscope.spec.metric.AgentMetric;

class LongFluctuatingCounter extends ADataAccumulator implements ILongFluctuatingCounterDataAccumulator
{
	private final AtomicLong fValue = new AtomicLong();

	LongFluctuatingCounter(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}

	public void ILongCounterDataAccumulator_setValue(long value)
	{
		if (!IDataAccumulator_isShutOff())
			fValue.set(value);
	}

	void harvest(List<String> values)
	{
		values.add(String.valueOf(fValue.get()));
	}
}
