/*
 * Wraps an integer counter accumulator and hands each recorded value to its setValue, so the
 * counter reports the latest value recorded.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.stat.IIntegerCounterDataAccumulator;

/**
 * Records the current value of an integer counter metric of the agent.
 */
public class IntCounterDataRecorder
{
	private final IIntegerCounterDataAccumulator fAccumulator;

	IntCounterDataRecorder(IIntegerCounterDataAccumulator accumulator)
	{
		fAccumulator = accumulator;
	}

	public void recordCurrentValue(int value)
	{
		fAccumulator.IIntegerCounterDataAccumulator_setValue(value);
	}
}
