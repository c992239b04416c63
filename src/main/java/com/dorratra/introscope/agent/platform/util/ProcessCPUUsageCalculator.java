/*
 * Keeps the last machine-wide and process tick counts, both starting at zero, and returns the
 * process's share of the ticks elapsed since then, replacing the counts on each call.
 */
package com.dorratra.introscope.agent.platform.util;

/**
 * The share of all processors' ticks that this process used between two snapshots.
 */
public class ProcessCPUUsageCalculator
{
	private long fTotalTicks;

	private long fProcessTicks;

	public void setSnapshot(long totalTicks, long processTicks)
	{
		fTotalTicks = totalTicks;
		fProcessTicks = processTicks;
	}

	/**
	 * In percent, clamped to 0..100, and takes the figures as the new snapshot. Counters that went
	 * back or did not move give 0.
	 */
	public double getTotalCPUUsageByThisProcessAllowSkew(long totalTicks, long processTicks)
	{
		long total = totalTicks - fTotalTicks;
		long process = processTicks - fProcessTicks;
		setSnapshot(totalTicks, processTicks);
		if (total <= 0 || process <= 0)
			return 0D;
		// Example: total going 1000 to 1400 and process going 200 to 300 give 100*100/400 = 25,
		// and a share above 100 is cut to 100.
		return Math.min(100D, 100D * process / total);
	}
}
