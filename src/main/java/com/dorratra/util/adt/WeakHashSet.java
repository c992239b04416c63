package com.dorratra.util.adt;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set whose elements are held weakly: an element nothing else refers to leaves the set once it
 * is collected. Elements are compared by equals, as in WeakHashMap.
 */
public class WeakHashSet extends AbstractSet
{
	private final WeakHashMap fMap = new WeakHashMap();

	public boolean add(Object o)
	{
		return fMap.put(o, Boolean.TRUE) == null;
	}

	public boolean contains(Object o)
	{
		return fMap.containsKey(o);
	}

	public Iterator iterator()
	{
		return fMap.keySet().iterator();
	}

	public int size()
	{
		return fMap.size();
	}
}
