/*
 * get and put hand back WeakReference wrappers, whose own get may already give null once the value
 * has been collected.
 */
package com.dorratra.util.adt;

import java.lang.ref.WeakReference;

/**
 * A WeakIdentityHashMap whose values are held weakly too: put stores each value inside a
 * WeakReference, and the entries hand back that reference as their value.
 */
public class WeakWeakIdentityHashMap extends WeakIdentityHashMap
{
	public Object put(Object key, Object value)
	{
		return super.put(key, new WeakReference(value));
	}
}
