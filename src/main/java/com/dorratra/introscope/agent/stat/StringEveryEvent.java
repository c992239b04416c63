/*
 * Queues strings between harvests and hands them all over at once. Both methods lock the instance,
 * so a string added during a harvest lands wholly in this interval or wholly in the next.
 */
package com.dorratra.introscope.agent.stat;

import java.util.ArrayList;
import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;

class StringEveryEvent extends ADataAccumulator implements IStringEveryEventDataAccumulator
{
	private final List<String> fEvents = new ArrayList<String>();

	StringEveryEvent(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}

	public synchronized void IStringEveryEventDataAccumulator_addString(String value)
	{
		if (!IDataAccumulator_isShutOff())
			fEvents.add(value);
	}

	synchronized void harvest(List<String> values)
	{
		values.addAll(fEvents);
		fEvents.clear();
	}
}
