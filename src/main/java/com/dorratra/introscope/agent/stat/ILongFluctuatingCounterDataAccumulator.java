package com.dorratra.introscope.agent.stat;

/**
 * A long counter whose value may go up and down between harvests.
 */
public interface ILongFluctuatingCounterDataAccumulator extends ILongCounterDataAccumulator
{
}
