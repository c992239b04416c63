/*
 * Returns the system wall-clock time in milliseconds through a single static method.
 */
package com.dorratra.util.clock;

/**
 * The one clock the code reads, in milliseconds since the epoch.
 */
public final class MasterClock
{
	private MasterClock()
	{
	}

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
