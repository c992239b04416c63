package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Gathers the data of one metric for the interval now running.
 */
public interface IGatherer
{
	/**
	 * Forgets everything gathered, also the value kept from earlier intervals.
	 */
	public void IGatherer_reinitialize();

	/**
	 * Adds a slice's aggregate data; an absent value adds nothing.
	 *
	 * @throws IncompatibleTypesException if the value is of another metric type than the gatherer
	 */
	public void IGatherer_acceptAggregateTimeslicedValue(LongTimeslicedValue value) throws IncompatibleTypesException;
}
