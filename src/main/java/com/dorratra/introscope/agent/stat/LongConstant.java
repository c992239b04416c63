/*
 * Reports its long value every interval as a decimal string. volatile lets a setValue made by the
 * factory on one thread be seen by a harvest on another.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;

class LongConstant extends ADataAccumulator implements ILongConstantDataAccumulator
{
	private volatile long fValue;

	LongConstant(AgentMetric metric, boolean shutOff, long value)
	{
		super(metric, shutOff);
		fValue = value;
	}

	void setValue(long value)
	{
		fValue = value;
	}

	void harvest(List<String> values)
	{
		values.add(String.valueOf(fValue));
	}
}
