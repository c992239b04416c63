/*
 * The one-argument form records under the empty blame stack in the shown implementations, while
 * the other files the point under the given snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Takes int data points and reports one value made from those of each interval.
 */
public interface IIntegerAggregatingDataAccumulator extends IDataAccumulator
{
	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);

	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot snapshot);
}
