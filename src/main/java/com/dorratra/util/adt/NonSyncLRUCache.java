/*
 * Bounds a LinkedHashMap kept in access order.
 */
package com.dorratra.util.adt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unsynchronized map of at most a fixed number of entries; a put beyond it drops the entry least
 * recently read or written.
 */
public class NonSyncLRUCache extends LinkedHashMap
{
	private static final long serialVersionUID = 1L;

	private final int fMaxSize;

	public NonSyncLRUCache(int maxSize)
	{
		// The true flag orders entries by last access; with maxSize 2, putting a and b, reading a,
		// then putting c drops b.
		super(16, 0.75f, true);
		fMaxSize = maxSize;
	}

	protected boolean removeEldestEntry(Map.Entry eldest)
	{
		return size() > fMaxSize;
	}
}
