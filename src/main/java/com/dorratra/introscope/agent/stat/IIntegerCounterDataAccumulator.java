/*
 * setValue replaces the held value, and shut-off implementations ignore it.
 */
package com.dorratra.introscope.agent.stat;

/**
 * Holds one int value, reported at each harvest as it stands.
 */
public interface IIntegerCounterDataAccumulator extends IDataAccumulator
{
	public void IIntegerCounterDataAccumulator_setValue(int value);
}
