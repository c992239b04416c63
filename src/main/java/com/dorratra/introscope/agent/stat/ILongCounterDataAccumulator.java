/*
 * setValue replaces the held value rather than adding to it.
 */
package com.dorratra.introscope.agent.stat;

/**
 * Holds one long value, reported at each harvest as it stands.
 */
public interface ILongCounterDataAccumulator extends IDataAccumulator
{
	public void ILongCounterDataAccumulator_setValue(long value);
}
