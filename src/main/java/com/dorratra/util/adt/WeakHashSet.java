/*
 * Stores each element as a key of a WeakIdentityHashMap with Boolean.TRUE as value, and
 * synchronizes every member on the set because that map is not synchronized itself.
 */
package com.dorratra.util.adt;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A set whose elements are held weakly: an element nothing else refers to leaves the set once it
 * is collected. Elements are compared by identity, as in WeakIdentityHashMap. Threads may share
 * it: its members hold its lock.
 */
public class WeakHashSet extends AbstractSet
{
	private final WeakIdentityHashMap fMap = new WeakIdentityHashMap();

	public synchronized boolean add(Object o)
	{
		return fMap.put(o, Boolean.TRUE) == null;
	}

	public synchronized boolean contains(Object o)
	{
		// The stored value is never null, so get returning null means the element is absent.
		return fMap.get(o) != null;
	}

	/**
	 * Iterates over a snapshot of the elements still alive; elements are not removed through it.
	 */
	public synchronized Iterator iterator()
	{
		List elements = new ArrayList();
		for (Iterator it = fMap.entrySet().iterator(); it.hasNext();)
		{
			elements.add(((Map.Entry)it.next()).getKey());
		}
		return Collections.unmodifiableList(elements).iterator();
	}

	public synchronized int size()
	{
		// Counts through a fresh snapshot of live entries, so each call takes time in proportion
		// to the map's size.
		return fMap.entrySet().size();
	}
}
