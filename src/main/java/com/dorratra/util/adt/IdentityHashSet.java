/*
 * Keeps two equal but distinct objects apart by storing them as IdentityHashMap keys.
 */
package com.dorratra.util.adt;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that compares its elements by identity, not by equals.
 */
public class IdentityHashSet extends AbstractSet
{
	private final IdentityHashMap fMap = new IdentityHashMap();

	public boolean add(Object o)
	{
		// Every key maps to Boolean.TRUE, so a null return from put, or a non-null one from
		// remove, tells whether the object was new or present.
		return fMap.put(o, Boolean.TRUE) == null;
	}

	public boolean contains(Object o)
	{
		return fMap.containsKey(o);
	}

	public boolean remove(Object o)
	{
		return fMap.remove(o) != null;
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
