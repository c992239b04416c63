/*
 * Keeps only the latest value set under the empty blame stack and reports the gatherer's total at
 * each harvest, without ever averaging.
 */
package com.dorratra.introscope.agent.stat;

import java.util.List;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;

/**
 * The value set is the only data point of the gatherer without blame, and stays its value until
 * the next is set.
 */
class LongFluctuatingCounter extends ADataAccumulator implements ILongFluctuatingCounterDataAccumulator
{
	LongFluctuatingCounter(AgentMetric metric, boolean shutOff)
	{
		super(metric, shutOff);
	}

	public void ILongCounterDataAccumulator_setValue(long value)
	{
		if (IDataAccumulator_isShutOff())
			return;
		LongAverageGatherer gatherer = (LongAverageGatherer) fGatherer.getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot);
		// Locking the gatherer makes clearing and recording one step, so a concurrent setValue
		// cannot leave two points and double the total.
		synchronized (gatherer)
		{
			gatherer.IGatherer_reinitialize();
			gatherer.recordDataPoint(value);
		}
	}

	void harvest(List<String> values)
	{
		// Setting 5 and then 9 leaves only 9, so the report is "9".
		values.add(String.valueOf(fGatherer.getTotal()));
		fGatherer.endInterval();
	}
}
