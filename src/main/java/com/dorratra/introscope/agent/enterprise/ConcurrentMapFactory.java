/*
 * Hands out the thread-shared maps the agent's tracers ask for, each built fresh per call; the
 * name argument does not affect the choice. The feedback channel and heartbeat set at
 * construction, or again through startConcurrentMapFactory, are passed to the aging and
 * weak-identity maps, which clean up on that heartbeat. The methods that read those two fields
 * share the factory's lock with the setter, so no map gets the heartbeat of one start and the
 * feedback of another.
 */
package com.dorratra.introscope.agent.enterprise;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.dorratra.util.adt.ConcurrentAgingThreadLocalHashMap;
import com.dorratra.util.adt.ConcurrentWeakIdentityThreadLocalHashMap;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.IWeakMap;
import com.dorratra.util.adt.NonSyncLRUCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * The agent's maps shared by threads. Maps with weak keys drop the entries of collected keys, and
 * aging maps their quiet entries, on the heartbeat the factory was started with.
 */
final class ConcurrentMapFactory implements IConcurrentMapFactory
{
	/**
	 * Cleanup period in milliseconds given to the aging and weak-identity maps: 15 seconds.
	 */
	private static final long kCleanupPeriodMillis = 15000L;
	/**
	 * Quiet period in milliseconds for the aging map: 600,000 ms is 10 minutes.
	 */
	private static final long kQuietPeriodMillis = 600000L;
	/**
	 * Capacity of each capped map.
	 */
	private static final int kCappedMapSize = 10000;

	private IModuleFeedbackChannel fFeedback;
	private IntervalHeartbeat fHeartbeat;

	ConcurrentMapFactory(IModuleFeedbackChannel feedback, IntervalHeartbeat heartbeat)
	{
		startConcurrentMapFactory(feedback, heartbeat);
	}

	public synchronized void startConcurrentMapFactory(IModuleFeedbackChannel feedback, IntervalHeartbeat heartbeat)
	{
		fFeedback = feedback;
		fHeartbeat = heartbeat;
	}

	public Map getConcurrentMap(String name)
	{
		// A new map on every call, so two callers passing the same name still get separate maps.
		return new ConcurrentHashMap();
	}

	/**
	 * Holds the last kCappedMapSize entries put.
	 */
	public Map getConcurrentCappedMap(String name)
	{
		// The LRU cache is wrapped for thread safety; as with any synchronizedMap, iterating the
		// wrapper still needs the caller to lock it.
		return Collections.synchronizedMap(new NonSyncLRUCache(kCappedMapSize));
	}

	public synchronized IAgedMap getConcurrentAgingMap(String name)
	{
		return new ConcurrentAgingThreadLocalHashMap(fHeartbeat, fFeedback, false, kQuietPeriodMillis, kCleanupPeriodMillis);
	}

	public IWeakMap getConcurrentWeakMap(String name)
	{
		return new WeakMap();
	}

	public synchronized IWeakIdentityMap getConcurrentWeakIdentityMap(String name)
	{
		return new ConcurrentWeakIdentityThreadLocalHashMap(fHeartbeat, fFeedback, false, kCleanupPeriodMillis);
	}

	/**
	 * Keys held weakly already bound the map by what the application holds, so it is not capped
	 * further.
	 */
	public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name)
	{
		return getConcurrentWeakIdentityMap(name);
	}

	/**
	 * IWeakMap offers no operations yet: a weak map handed out for later use.
	 */
	private static final class WeakMap extends WeakHashMap implements IWeakMap
	{
	}
}
