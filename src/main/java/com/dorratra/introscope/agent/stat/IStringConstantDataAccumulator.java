/*
 * Only the factory's get can change the value, through a repeat request.
 */
package com.dorratra.introscope.agent.stat;

/**
 * A string value reported at every harvest.
 */
public interface IStringConstantDataAccumulator extends IDataAccumulator
{
	public String IStringConstantDataAccumulator_getStringValue();
}
