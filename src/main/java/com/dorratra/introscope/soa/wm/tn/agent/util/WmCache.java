/*
 * Keeps two boolean flags per thread in a ThreadLocal array, so each thread sees and sets only its
 * own values, and both start false on a thread's first use.
 */
package com.dorratra.introscope.soa.wm.tn.agent.util;

/**
 * The Trading Networks state of the calling thread: whether its service runs asynchronously and
 * whether activity errors are logged for it.
 */
public class WmCache
{
	private static final ThreadLocal<boolean[]> sFlags = new ThreadLocal<boolean[]>()
	{
		protected boolean[] initialValue()
		{
			// A fresh array for every thread, so no flag carries over between threads.
			return new boolean[2];
		}
	};

	private static final int kAsyncServiceExec = 0;
	private static final int kActivityErrorLog = 1;

	private WmCache()
	{
	}

	public static boolean isAsyncServiceExec()
	{
		return sFlags.get()[kAsyncServiceExec];
	}

	public static void enableActivityErrorLog(boolean enable)
	{
		sFlags.get()[kActivityErrorLog] = enable;
	}
}
