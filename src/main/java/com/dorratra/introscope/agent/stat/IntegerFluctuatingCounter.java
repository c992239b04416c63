/*
 * Holds one int in an AtomicInteger that set, increment and decrement change without locks.
 * harvest reports the value as it stands and never resets it, so it tracks a level such as
 * concurrent calls across intervals.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.dorratra.introscope.spec.metric.AgentMetric;

class IntegerFluctuatingCounter extends ADataAccumulator implements IIntegerFluctuatingCounterDataAccumulator
{
	private final AtomicInteger fValue = new AtomicInteger();

	IntegerFluctuatingCounter(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}

	public void IIntegerCounterDataAccumulator_setValue(int value)
	{
		if (!IDataAccumulator_isShutOff())
			fValue.set(value);
	}

	public void IIntegerFluctuatingCounterDataAccumulator_increment()
	{
		if (!IDataAccumulator_isShutOff())
			fValue.incrementAndGet();
	}

	public void IIntegerFluctuatingCounterDataAccumulator_decrement()
	{
		if (!IDataAccumulator_isShutOff())
			fValue.decrementAndGet();
	}

	void harvest(List<String> values)
	{
		// Reported every interval, zero included, even when nothing changed.
		values.add(String.valueOf(fValue.get()));
	}
}
