/*
 * Wraps each key in an IdentityWeakReference so the ConcurrentHashMap compares keys by identity
 * without keeping them alive. References made by put are registered with a ReferenceQueue, which
 * the JVM fills once their keys are collected; the heartbeat behavior added in the constructor
 * drains it every cleanup period. getWeak and putWeak simply call get and put.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map whose keys are held weakly and compared by identity. Entries of collected keys
 * are removed on a heartbeat. The map is shared between threads; useTLS is accepted but not used.
 */
public class ConcurrentWeakIdentityThreadLocalHashMap implements IWeakIdentityMap
{
	private final ConcurrentHashMap fMap = new ConcurrentHashMap();
	private final ReferenceQueue fQueue = new ReferenceQueue();
	private final IModuleFeedbackChannel fFeedback;

	/**
	 * @param cleanupPeriod how often, in ms, entries of collected keys are removed
	 */
	public ConcurrentWeakIdentityThreadLocalHashMap(IntervalHeartbeat heartbeat, IModuleFeedbackChannel feedback, boolean useTLS, long cleanupPeriod)
	{
		fFeedback = feedback;
		heartbeat.addBehavior(new CleanupBehavior(), "Weak Identity Map Cleaner", true, cleanupPeriod, false);
	}

	public Object get(Object key)
	{
		// The lookup reference has no queue, so it is never queued when discarded; it finds the
		// entry because equals compares the live referents.
		return fMap.get(new IdentityWeakReference(key, null));
	}

	public Object put(Object key, Object value)
	{
		return fMap.put(new IdentityWeakReference(key, fQueue), value);
	}

	public Object remove(Object key)
	{
		return fMap.remove(new IdentityWeakReference(key, null));
	}

	public Object getWeak(Object key)
	{
		return get(key);
	}

	public Object putWeak(Object key, Object value)
	{
		return put(key, value);
	}

	void expungeStaleEntries()
	{
		int removed = 0;
		Object stale;
		while ((stale = fQueue.poll()) != null)
		{
			// A queued reference is already cleared, so it equals only the very reference held in
			// the map, and removing by it hits exactly that entry.
			fMap.remove(stale);
			removed++;
		}
		if (removed > 0 && fFeedback != null && fFeedback.isDebugEnabled())
		{
			fFeedback.debug("Weak identity map removed " + removed + " entries of collected keys");
		}
	}

	private final class CleanupBehavior implements ITimestampedRunnable
	{
		public void ITimestampedRunnable_execute(long now)
		{
			expungeStaleEntries();
		}
	}
}
