/*
 * Contract implemented by ConcurrentWeakIdentityThreadLocalHashMap, where getWeak and putWeak
 * equal get and put.
 */
package com.dorratra.util.adt;

/**
 * A map whose keys are held weakly and compared by identity.
 */
public interface IWeakIdentityMap
{
	public Object getWeak(Object key);

	public Object putWeak(Object key, Object value);
}
