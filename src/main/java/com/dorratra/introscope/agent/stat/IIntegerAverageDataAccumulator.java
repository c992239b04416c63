package com.dorratra.introscope.agent.stat;

/**
 * Reports the average of the int data points of each interval; an interval without any reports
 * nothing.
 */
public interface IIntegerAverageDataAccumulator extends IIntegerAggregatingDataAccumulator
{
}
