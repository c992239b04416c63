package com.dorratra.introscope.agent.stat;

/**
 * A long value reported at every harvest.
 */
public interface ILongConstantDataAccumulator extends IDataAccumulator
{
}
