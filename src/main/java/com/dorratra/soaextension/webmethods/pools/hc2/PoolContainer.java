package com.dorratra.soaextension.webmethods.pools.hc2;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread pools seen so far; safe to use from several threads.
 */
public class PoolContainer
{
	private final List<Object> fPools = new ArrayList<Object>();

	public synchronized void add(Object pool)
	{
		fPools.add(pool);
	}

	public synchronized Object[] get()
	{
		return fPools.toArray();
	}
}
