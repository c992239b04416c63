package com.dorratra.introscope.agent.leakhunter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// the entries are java.lang.ref.WeakReference instances whose referents are the
// tracked objects, and whose values are ITrackedLeakReference instances;
// the weak reference does not keep the tracked object from being garbage collected
public final class PotentialLeakHashMap {
	private static final int kInitialCapacity = 256; // must be a power of 2
	private static final int kMaximumCapacity = 1 << 30; // 1G references
	private static final float kLoadFactor = 0.75f;
	/**
	 * The lock index is hash & kLockMask, so this must be a power of two. It may not exceed 32,
	 * since fThresholdBitmask holds one bit per segment.
	 */
	private static final int kLockCount = 32;
	private static final int kLockMask = kLockCount - 1;

	private boolean fIsActive = true;
	private final Object[] fLocks = createLocks();
	private final int[] fCounts = new int[kLockCount];
	/**
	 * createTable also sets fThreshold, so fThreshold must keep no initializer of its own, or that
	 * initializer would overwrite the value set here.
	 */
	private Entry[] fTable = createTable(kInitialCapacity);
	private int fThreshold;
	private transient volatile int fThresholdBitmask;

	private Object[] createLocks() {
		final Object[] locks = new Object[kLockCount];
		for (int i = 0; i < locks.length; ++i) {
			locks[i] = new Object();
		}
		return locks;
	}

	private Entry[] createTable(int capacity) {
		// Per-segment threshold: 256 * 0.75 / 32 + 1 = 7 for the initial table.
		fThreshold = (int) ((capacity * kLoadFactor) / kLockCount) + 1;
		return new Entry[capacity];
	}

	// counts the set bits of the given value
	private static int bitcount(int bits) {
		bits -= (0xaaaaaaaa & bits) >>> 1;
		bits = (bits & 0x33333333) + ((bits >>> 2) & 0x33333333);
		bits = bits + (bits >>> 4) & 0xf0f0f0f;
		bits += bits >>> 8;
		bits += bits >>> 16;
		return bits & 0xff;
	}

	// uses the identity hashcode rather than the overridden hashCode(), since
	// the hashcode only serves as a bucket for map placement
	private static int calculateHashCode(Object key) {
		// The identity hash matches the identity comparison in Entry.keyEquals; an overridden
		// hashCode would not.
		int h = System.identityHashCode(key);

		// spread the bits over both segment and index locations
		return (h << 7) - h + (h >>> 9) + (h >>> 17);
	}

	public int size() {
		// Segments are summed one lock at a time, so the total can mix counts taken at different
		// moments.
		int result = 0;
		for (int i = 0; i < fCounts.length; ++i) {
			synchronized (fLocks[i]) {
				result += fCounts[i];
			}
		}
		return result;
	}

	public boolean setInactive() {
		return setInactive(0);
	}

	private boolean setInactive(int index) {
		// Takes every lock in index order, the same order resize and lockAndSnapshot use, so no
		// put is mid-insert when the flag drops. Only the call that turns the map off returns
		// true.
		synchronized (fLocks[index]) {
			if (isActive()) {
				if (++index < fLocks.length) {
					return setInactive(index);
				} else {
					fIsActive = false;
					return true;
				}
			} else {
				return false;
			}
		}
	}

	public boolean isActive() {
		return fIsActive;
	}

	public ITrackedLeakReference[] snapshot() {
		// begin with the optimistic approach that no resizes will occur
		for (int attempt = 0; attempt < 2; ++attempt) {
			boolean failed = false;
			List result = new ArrayList();
			Entry[] table = fTable;
			for (int i = 0; i < table.length; ++i) {
				// Table lengths are powers of two of at least 32. So every entry in bucket i has
				// hash & kLockMask equal to i & kLockMask, and this is the lock that guards the
				// bucket.
				synchronized (fLocks[i & kLockMask]) {
					if (table == fTable) {
						for (Entry e = table[i]; e != null; e = e.fNext) {
							result.add(e.fValue);
						}
					} else {
						// concurrent resize, so break to try again
						failed = true;
						break;
					}
				}
			}
			
			// if nothing concurrently resized the map, return the resulting snapshot
			if (!failed) {
				// Values are listed even when their keys have already been collected.
				return (ITrackedLeakReference[]) result.toArray(ITrackedLeakReference.kZeroLengthArray);
			}
		}
		
		// the optimisic approach failed, so lock the internals
		return lockAndSnapshot(0);
	}
	
	private ITrackedLeakReference[] lockAndSnapshot(int index) {
		synchronized (fLocks[index]) {
			if (++index < fLocks.length) {
				return lockAndSnapshot(index);
			} else {
				return fullSnapshot();
			}
		}
	}
	
	private ITrackedLeakReference[] fullSnapshot() {
		List result = new ArrayList();
		Entry[] table = fTable;
		for (int i = 0; i < table.length; ++i) {
			for (Entry e = table[i]; e != null; e = e.fNext) {
				result.add(e.fValue);
			}
		}
		
		return (ITrackedLeakReference[]) result.toArray(ITrackedLeakReference.kZeroLengthArray);
	}

	public ITrackedLeakReference get(Object key) {
		if (key == null) {
			throw new NullPointerException();
		}
		
		final int hash = calculateHashCode(key);
		synchronized (fLocks[hash & kLockMask]) {
			Entry[] table = fTable;
			int index = hash & (table.length - 1);
			for (Entry e = table[index]; e != null; e = e.fNext) {
				if (e.keyEquals(key)) {
					return e.fValue;
				}
			}
		}
		return null;
	}

	public boolean contains(ITrackedLeakReference value) {
		// Only a value whose reference was set by an Entry of this map can be checked; any other
		// reference fails this cast.
		Entry entry = (Entry) value.ITrackedLeakReference_getReference();
		final int hash = entry.hashCode();
		synchronized (fLocks[hash & kLockMask]) {
			Entry[] table = fTable;
			int index = hash & (table.length - 1);
			for (Entry e = table[index]; e != null; e = e.fNext) {
				if (e == entry) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the existing value when the key is present, without replacing it. Returns null when
	 * the map is inactive; otherwise returns the given value.
	 */
	public ITrackedLeakReference put(Object key, ITrackedLeakReference value) {
		final int hash = calculateHashCode(key);

		int currentSize;
		int currentThresholdBitmask;
		Entry[] table;
		synchronized (fLocks[hash & kLockMask]) {
			table = fTable;
			int index = hash & (table.length - 1);
			
			// search for an existing entry (key equality), and return it;
			// don't replace it (normal map semantics)
			for (Entry e = table[index]; e != null; e = e.fNext) {
				if (e.keyEquals(key)) {
					return e.fValue;
				}
			}
			
			// the map has been set inactive, so don't add anything to it
			if (!isActive()) {
				return null;
			}
			
			// entry isn't already in the map, so add it
			Entry entry = new Entry(hash, key, value, table[index]);
			table[index] = entry;
			
			// Segment counts grow only here and shrink only in remove; rehash leaves them
			// unchanged.
			currentSize = ++fCounts[hash & kLockMask];
			
			// check if this segment has reached the per-segment threshold
			if (currentSize < fThreshold) {
				return value;
			}

			// save the mask for verification outside the lock
			int bit = (1 << (hash & kLockMask));
			currentThresholdBitmask = fThresholdBitmask;
			if ((currentThresholdBitmask & bit) == 0) {
				currentThresholdBitmask = fThresholdBitmask |= bit;
			}
		}
		
		// resize once enough segments are over the threshold, or this segment
		// is far over it
		if ((bitcount(currentThresholdBitmask) >= 8) || (currentSize
			> fThreshold * kLockCount)) {
			// The decision is made outside the lock. Passing the table seen under the lock makes
			// the call do nothing if another thread has already resized. With fThreshold 7, one
			// segment above 224 entries also triggers it.
			resize(0, table);
		}
		
		return value;
	}
	
	private void resize(int index, Entry[] expectedTable) {
		// Locks are taken from 0 to 31 in order, and each level rechecks that the table is still
		// the one expected.
		synchronized (fLocks[index]) {
			// if a resize has already occurred, the global table should have a
			// different reference than passed in to us
			if (expectedTable == fTable) {
				if (++index < fLocks.length) {
					resize(index, expectedTable);
				} else {
					// all segments are locked, so rehash
					rehash();
				}
			}
		}
	}

	private void rehash() {
		Entry[] oldTable = fTable;

		// check if the table has already reached its maximum capacity
		int oldCapacity = oldTable.length;
		if (oldTable.length >= kMaximumCapacity) {
			// At maximum capacity the threshold is raised so no segment reaches it again and
			// growth stops.
			fThreshold = Integer.MAX_VALUE;
			return;
		}

		// allocate a new table that is larger than the current table
		Entry[] newTable = createTable(oldCapacity << 1);
		int sizeMask = newTable.length - 1;

		// copy the old table to the new table, rechaining all the old entries
		// as needed into the new larger table (note this repositions all
		// entries, however the count will NOT have changed)
		for (int i = 0; i < oldTable.length; ++i) {
			// Entries are relinked in place, not copied, which reverses their order within a
			// chain. The stored hash is used because the key may already be cleared.
			Entry e = oldTable[i];
			Entry next = null;
			while (e != null) {
				next = e.fNext;
				int index = e.hashCode() & sizeMask;
				Entry n = newTable[index];
				e.fNext = n;
				newTable[index] = e;
				e = next;
			}
		}

		fTable = newTable;
	}

	public void remove(ITrackedLeakReference value) {
		remove((Entry) value.ITrackedLeakReference_getReference());
	}

	private void remove(Entry reference) {
		// Matched by entry identity; an entry not found leaves the table and the count unchanged.
		final int hash = reference.hashCode();
		synchronized (fLocks[hash & kLockMask]) {
			Entry[] table = fTable;
			int index = hash & (table.length - 1);
			Entry e = table[index];
			Entry prev = null;
	
			// find reference and skip over it to remove from table
			while (e != null) {
				if (e == reference) {
					// remove this one
					if (prev == null) {
						table[index] = e.fNext;
					} else {
						prev.fNext = e.fNext;
					}
					
					fCounts[hash & kLockMask]--;
					break;
				} else {
					prev = e;
					e = e.fNext;
				}
			}
		}
	}
	
	/**
	 * Holds its key weakly and stores the hash, so the entry can still be rehashed or removed
	 * after the key is collected.
	 */
	private final class Entry extends WeakReference {
		private final int fHashCode;
		final ITrackedLeakReference fValue;
		Entry fNext;
		
		Entry(int hashCode, Object key, ITrackedLeakReference value, Entry next) {
			super(key);
			fHashCode = hashCode;
			fValue = value;
			fNext = next;
			// Links the value back to this entry, which contains and remove rely on.
			value.ITrackedLeakReference_setReference(this);
		}
		
		public int hashCode() {
			return fHashCode;
		}
		
		boolean keyEquals(Object key) {
			// keys are compared by identity
			return (get() == key);
		}
	}
	
	// snapshot taken with all segments locked
	ITrackedLeakReference[] debug_getFullSnapshot() {
		return lockAndSnapshot(0);
	}
}
