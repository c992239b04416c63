/*
 * Map key type for this package's weak identity maps, hashing by System.identityHashCode of the
 * referent.
 */
package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak reference used as a map key: equal only to a reference to the same object. A cleared
 * reference is equal only to itself, so its entry can still be removed.
 */
final class IdentityWeakReference extends WeakReference
{
	private final int fHash;

	IdentityWeakReference(Object referent, ReferenceQueue queue)
	{
		super(referent, queue);
		// The hash is fixed here so it stays the same after the referent is cleared, and the entry
		// can still be found for removal.
		fHash = System.identityHashCode(referent);
	}

	public int hashCode()
	{
		return fHash;
	}

	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof IdentityWeakReference))
		{
			return false;
		}
		Object referent = get();
		return referent != null && referent == ((IdentityWeakReference)o).get();
	}
}
