/*
 * Contract for obtaining named concurrent maps of several kinds, from a plain Map to the aging and
 * weak variants of this package.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Map;

/**
 * Hands out named concurrent maps of the kinds the agent shares between tracers.
 */
public interface IConcurrentMapFactory
{
	public Map getConcurrentMap(String name);

	public Map getConcurrentCappedMap(String name);

	public IAgedMap getConcurrentAgingMap(String name);

	public IWeakMap getConcurrentWeakMap(String name);

	public IWeakIdentityMap getConcurrentWeakIdentityMap(String name);

	public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name);

	/**
	 * Hands over the feedback channel and heartbeat, the two services this package's aging and
	 * weak maps take for logging and periodic cleanup.
	 */
	public void startConcurrentMapFactory(IModuleFeedbackChannel feedback, IntervalHeartbeat heartbeat);
}
