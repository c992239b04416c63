/*
 * Holds one string that is reported every interval, unchanged between requests. volatile makes an
 * update by the factory visible to the harvesting thread.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;

class StringConstant extends ADataAccumulator implements IStringConstantDataAccumulator
{
	private volatile String fValue;

	StringConstant(AgentMetric metric, boolean shutOff, String value)
	{
		super(metric, shutOff);
		fValue = value;
	}

	public String IStringConstantDataAccumulator_getStringValue()
	{
		return fValue;
	}

	void setValue(String value)
	{
		fValue = value;
	}

	void harvest(List<String> values)
	{
		values.add(fValue);
	}
}
