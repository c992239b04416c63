/*
 * Long counterpart of the int aggregating interface; LongAverage files a point given without a
 * snapshot under the empty blame stack.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Takes long data points and reports one value made from those of each interval.
 */
public interface ILongAggregatingDataAccumulator extends IDataAccumulator
{
	public void ILongAggregatingDataAccumulator_recordDataPoint(long value);

	public void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot snapshot);
}
