/*
 * Contract of a set whose elements expire: addAged and containsAged count as touches, and a
 * heartbeat set up through startAging drops untouched elements.
 */
package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * A set whose elements are dropped when they have not been added or looked up within the quiet
 * period.
 */
public interface IAgedSet
{
	/**
	 * @return true if the element was not in the set yet
	 */
	public boolean addAged(Object o);

	/**
	 * True when the element is present; finding it counts as a touch that restarts its quiet
	 * period.
	 */
	public boolean containsAged(Object o);

	/**
	 * @return the removed entry's value, or null if the element was not in the set
	 */
	public Object remove(Object o);

	/**
	 * Drops, every checkPeriod ms, the elements left untouched for more than quietPeriod ms.
	 * Calling it again replaces the earlier aging.
	 */
	public void startAging(IntervalHeartbeat heartbeat, long quietPeriod, long checkPeriod);
}
