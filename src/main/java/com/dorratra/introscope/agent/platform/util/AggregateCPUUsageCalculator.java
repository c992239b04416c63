/*
 * Keeps the last tick counters of one processor and turns each new reading into a busy percentage
 * since then. The kept counters are replaced on every call, even when the result is discarded as
 * skew.
 */
package com.dorratra.introscope.agent.platform.util;

/**
 * The utilization of one processor between two snapshots of its state counters (ticks spent in
 * user, nice, system and idle state, in that order).
 */
public class AggregateCPUUsageCalculator
{
	public static final int kIdleStateIndex = 3;

	/**
	 * The baseline of a processor whose counters could not be read: all zero.
	 */
	public static final long[] kInitializedStatsArray = new long[kIdleStateIndex + 1];

	private long[] fSnapshot = kInitializedStatsArray;

	public void setSnapshot(long[] cpuStates)
	{
		fSnapshot = (long[]) cpuStates.clone();
	}

	/**
	 * The busy share of the ticks since the last snapshot, in percent, and takes cpuStates as the
	 * new snapshot. Counters that went back (a skew between reads) or did not move give 0.
	 */
	public double getAggregateCPUUsageAllowSkew(long[] cpuStates)
	{
		long total = 0;
		for (int i = 0; i < cpuStates.length && i < fSnapshot.length; i++)
			total += cpuStates[i] - fSnapshot[i];
		// cpuStates needs at least kIdleStateIndex + 1 entries, or this throws
		// ArrayIndexOutOfBoundsException. Example: a snapshot of {100,0,50,850} and a reading of
		// {160,0,70,970} give a total of 200 and idle of 120, so the result is 100*80/200 = 40.
		long idle = cpuStates[kIdleStateIndex] - fSnapshot[kIdleStateIndex];
		setSnapshot(cpuStates);
		if (total <= 0 || idle < 0 || idle > total)
			return 0D;
		return 100D * (total - idle) / total;
	}
}
