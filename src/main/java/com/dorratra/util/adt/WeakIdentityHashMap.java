/*
 * Wraps keys in IdentityWeakReference inside a plain HashMap; references made by put are
 * registered with a ReferenceQueue, and get, put and entrySet first drain that queue to remove
 * entries whose key was collected. Callers sharing it between threads must synchronize, as
 * WeakHashSet does.
 */
package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Unsynchronized map whose keys are held weakly and compared by identity. An entry goes once its
 * key has been collected.
 */
public class WeakIdentityHashMap
{
	private final HashMap fMap = new HashMap();
	private final ReferenceQueue fQueue = new ReferenceQueue();

	public Object get(Object key)
	{
		expungeStaleEntries();
		// The lookup reference has no queue, so it is never queued; equals matches it against the
		// stored reference by the live referent.
		return fMap.get(new IdentityWeakReference(key, null));
	}

	public Object put(Object key, Object value)
	{
		expungeStaleEntries();
		return fMap.put(new IdentityWeakReference(key, fQueue), value);
	}

	public void clear()
	{
		fMap.clear();
		// Draining the queue after clearing discards references whose entries are already gone.
		while (fQueue.poll() != null)
		{
		}
	}

	/**
	 * A snapshot of the entries whose keys are still alive, as Entry objects; later changes to the
	 * map do not show in it.
	 */
	public Set entrySet()
	{
		expungeStaleEntries();
		Set result = new HashSet();
		for (Iterator it = fMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry)it.next();
			Object key = ((IdentityWeakReference)e.getKey()).get();
			// A key may be collected after the expunge, so cleared references are skipped here
			// too.
			if (key != null)
			{
				result.add(new Entry(key, e.getValue()));
			}
		}
		return result;
	}

	private void expungeStaleEntries()
	{
		Object stale;
		while ((stale = fQueue.poll()) != null)
		{
			fMap.remove(stale);
		}
	}

	/**
	 * One key and value of the map, as they were when entrySet was called.
	 */
	public static class Entry implements Map.Entry
	{
		private final Object fKey;
		private final Object fValue;

		Entry(Object key, Object value)
		{
			fKey = key;
			fValue = value;
		}

		public Object getKey()
		{
			return fKey;
		}

		public Object getValue()
		{
			return fValue;
		}

		public Object setValue(Object value)
		{
			throw new UnsupportedOperationException();
		}
	}
}
