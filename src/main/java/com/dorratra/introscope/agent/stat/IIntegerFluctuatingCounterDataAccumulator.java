/*
 * Adds unit steps to the settable counter. In IntegerFluctuatingCounter both steps are atomic, and
 * a harvest leaves the value in place.
 */
package com.dorratra.introscope.agent.stat;

/**
 * An int counter that also goes up and down by one, such as a count of concurrent calls.
 */
public interface IIntegerFluctuatingCounterDataAccumulator extends IIntegerCounterDataAccumulator
{
	public void IIntegerFluctuatingCounterDataAccumulator_increment();

	public void IIntegerFluctuatingCounterDataAccumulator_decrement();
}
