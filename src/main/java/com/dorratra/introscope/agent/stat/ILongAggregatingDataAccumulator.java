package com.dorratra.introscope.agent.stat;

/**
 * Takes long data points and reports one value made from those of each interval.
 */
public interface ILongAggregatingDataAccumulator extends IDataAccumulator
{
	public void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
