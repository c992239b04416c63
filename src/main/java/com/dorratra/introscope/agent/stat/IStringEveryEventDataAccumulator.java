/*
 * Duplicates are kept, and an interval without strings reports nothing at all.
 */
package com.dorratra.introscope.agent.stat;

/**
 * Reports each string added since the last harvest, in the order they came.
 */
public interface IStringEveryEventDataAccumulator extends IDataAccumulator
{
	public void IStringEveryEventDataAccumulator_addString(String value);
}
