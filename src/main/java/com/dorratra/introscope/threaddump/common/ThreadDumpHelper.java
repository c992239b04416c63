/*
 * Builds a text thread dump of the running JVM from ThreadMXBean data and wraps it, with the agent
 * name, creation info and time, in a WrapperWilyThreaddump; it also counts deadlocked threads. One
 * stack-frame budget, set at construction, is shared across all threads of a dump, so later
 * threads may show only "..." once it runs out.
 */
package com.dorratra.introscope.threaddump.common;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Takes thread dumps of this JVM and counts its deadlocked threads.
 */
public class ThreadDumpHelper
{
	private final ThreadMXBean fThreads = ManagementFactory.getThreadMXBean();
	private final long fMaxStackElements;

	/**
	 * @param maxStackElements the most stack frames one dump holds, over all threads; the stacks
	 *            beyond are cut and marked so
	 */
	public ThreadDumpHelper(long maxStackElements)
	{
		fMaxStackElements = maxStackElements;
	}

	/**
	 * @param withLocks whether each thread's held monitors and synchronizers are listed too
	 */
	public WrapperWilyThreaddump getThreadDump(String creationInfo, boolean withLocks, String agentName)
	{
		long now = System.currentTimeMillis();
		// Lock details are requested only when asked for and the JVM supports them; otherwise
		// dumpAllThreads would throw UnsupportedOperationException.
		ThreadInfo[] infos = fThreads.dumpAllThreads(withLocks && fThreads.isObjectMonitorUsageSupported(),
			withLocks && fThreads.isSynchronizerUsageSupported());
		StringBuilder dump = new StringBuilder();
		// Counts frames over all threads, not per thread; e.g. with a limit of 5 and two threads
		// of 4 frames each, the second shows 1 frame and then "...".
		long elements = 0;
		for (ThreadInfo info : infos)
		{
			dump.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ').append(info.getThreadState());
			if (info.getLockName() != null)
				dump.append(" on ").append(info.getLockName());
			if (info.getLockOwnerName() != null)
				dump.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
			dump.append('\n');
			StackTraceElement[] stack = info.getStackTrace();
			for (int i = 0; i < stack.length; i++)
			{
				// Once the budget is used up, each remaining thread still gets its header and
				// synchronizer lines but only a "..." line; with a limit of 0 no frames appear at
				// all.
				if (elements >= fMaxStackElements)
				{
					dump.append("\t...\n");
					break;
				}
				elements++;
				dump.append("\tat ").append(stack[i]).append('\n');
				// Each held monitor is listed under the frame at whose depth it was locked, so
				// frames cut by the budget lose their monitor lines.
				if (info.getLockedMonitors() != null)
					for (MonitorInfo monitor : info.getLockedMonitors())
						if (monitor.getLockedStackDepth() == i)
							dump.append("\t- locked ").append(monitor).append('\n');
			}
			if (info.getLockedSynchronizers() != null)
				for (LockInfo lock : info.getLockedSynchronizers())
					dump.append("\t- locked synchronizer ").append(lock).append('\n');
			dump.append('\n');
		}
		// The timestamp is taken before the dump, so it marks when capture began; the null error
		// marks this as a successful dump.
		return new WrapperWilyThreaddump(agentName, creationInfo, now, dump.toString(), null);
	}

	/**
	 * The threads waiting in a cycle on monitors or synchronizers.
	 */
	public int getDeadlockedThreadCount()
	{
		// findDeadlockedThreads also covers ownable synchronizers but needs synchronizer usage
		// support; otherwise only monitor cycles are found. Both return null when no thread is
		// deadlocked, which is counted as 0.
		long[] ids = fThreads.isSynchronizerUsageSupported() ? fThreads.findDeadlockedThreads() : fThreads.findMonitorDeadlockedThreads();
		return (ids == null) ? 0 : ids.length;
	}
}
