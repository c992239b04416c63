/*
 * Keeps values in a ConcurrentHashMap, each wrapped with the MasterClock time it was last put or
 * found. A behavior registered on an IntervalHeartbeat calls dropAgedEntries every check period to
 * remove wrappers older than the quiet period. startAging is synchronized so concurrent callers
 * cannot both register a cleaner, and the quiet period is volatile because the heartbeat thread
 * reads it.
 */
package com.dorratra.util.adt;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map whose entries are dropped once they have been neither put nor looked up for the
 * quiet period. The check runs on a heartbeat from startAging on; before that nothing ages.
 * All maps are shared between threads; useTLS is accepted but not used.
 */
public class ConcurrentAgingThreadLocalHashMap<K, V> implements IAgedMap, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each value is wrapped so its last-touched time can be refreshed in place without replacing
	 * the map entry.
	 */
	private final ConcurrentHashMap<K, AgedValue<V>> fMap;
	private final transient IModuleFeedbackChannel fFeedback;
	private volatile long fQuietPeriod;
	/**
	 * Transient: a deserialized map has no cleaner until startAging is called again, and its
	 * feedback channel is null, which dropAgedEntries checks for.
	 */
	private transient IntervalHeartbeat fHeartbeat;
	private transient IRegisteredBehavior fAgingBehavior;

	/**
	 * Starts aging at once, dropping entries left untouched for quietPeriod ms, checked every
	 * checkPeriod ms.
	 */
	public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat heartbeat, IModuleFeedbackChannel feedback, boolean useTLS, long quietPeriod, long checkPeriod)
	{
		this(feedback, useTLS);
		startAging(heartbeat, quietPeriod, checkPeriod);
	}

	public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useTLS)
	{
		fFeedback = feedback;
		fMap = new ConcurrentHashMap<K, AgedValue<V>>();
	}

	/**
	 * @param concurrencyLevel the number of threads expected to write at the same time
	 * @param expectedSize the initial capacity
	 */
	public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useTLS, int concurrencyLevel, int expectedSize)
	{
		fFeedback = feedback;
		fMap = new ConcurrentHashMap<K, AgedValue<V>>(expectedSize, 0.75f, concurrencyLevel);
	}

	/**
	 * Puts the value and marks the key as touched now.
	 *
	 * @return the value the key had, or null
	 */
	public V putAged(K key, V value)
	{
		// A fresh wrapper is stored rather than the old one refreshed, so the new value starts its
		// quiet period at the current time.
		AgedValue<V> old = fMap.put(key, new AgedValue<V>(value, MasterClock.currentTimeMillis()));
		return (old == null) ? null : old.fValue;
	}

	/**
	 * A key that is found counts as touched now.
	 */
	public boolean containsKey(Object key)
	{
		AgedValue<V> aged = fMap.get(key);
		if (aged == null)
		{
			return false;
		}
		// Writing the volatile field lets the heartbeat thread see the new time on its next check.
		aged.fLastTouched = MasterClock.currentTimeMillis();
		return true;
	}

	public V remove(Object key)
	{
		AgedValue<V> old = fMap.remove(key);
		return (old == null) ? null : old.fValue;
	}

	/**
	 * Drops, every checkPeriod ms, the entries left untouched for more than quietPeriod ms. A
	 * second call replaces the aging set up by the first.
	 */
	public synchronized void startAging(IntervalHeartbeat heartbeat, long quietPeriod, long checkPeriod)
	{
		if (fAgingBehavior != null)
		{
			// The earlier cleaner is removed from the heartbeat it was registered on, which may
			// differ from the new one.
			fHeartbeat.removeBehavior(fAgingBehavior);
		}
		fQuietPeriod = quietPeriod;
		fHeartbeat = heartbeat;
		fAgingBehavior = heartbeat.addBehavior(new AgingBehavior(), "Aging Map Cleaner", true, checkPeriod, false);
	}

	/**
	 * Removes the entries untouched since before now minus the quiet period.
	 */
	void dropAgedEntries(long now)
	{
		// With a quiet period of 60000 and now 100000, oldest is 40000: an entry touched at 39999
		// goes, one touched at 40000 stays.
		long oldest = now - fQuietPeriod;
		int dropped = 0;
		for (Iterator<Map.Entry<K, AgedValue<V>>> it = fMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<K, AgedValue<V>> entry = it.next();
			// The two-argument remove deletes only if the key still maps to this same wrapper, so
			// a value put again during the scan survives.
			if (entry.getValue().fLastTouched < oldest && fMap.remove(entry.getKey(), entry.getValue()))
			{
				dropped++;
			}
		}
		if (dropped > 0 && fFeedback != null && fFeedback.isDebugEnabled())
		{
			fFeedback.debug("Aging map dropped " + dropped + " entries untouched for " + fQuietPeriod + " ms");
		}
	}

	private static final class AgedValue<V> implements Serializable
	{
		private static final long serialVersionUID = 1L;

		final V fValue;
		volatile long fLastTouched;

		AgedValue(V value, long now)
		{
			fValue = value;
			fLastTouched = now;
		}
	}

	private final class AgingBehavior implements ITimestampedRunnable
	{
		public void ITimestampedRunnable_execute(long now)
		{
			dropAgedEntries(now);
		}
	}
}
