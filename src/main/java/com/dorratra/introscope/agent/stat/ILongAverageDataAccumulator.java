package com.dorratra.introscope.agent.stat;

/**
 * Reports the average of the long data points of each interval; an interval without any reports
 * nothing.
 */
public interface ILongAverageDataAccumulator extends ILongAggregatingDataAccumulator
{
}
