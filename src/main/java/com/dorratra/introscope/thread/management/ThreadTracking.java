/*
 * Builds one metric per Thread.State, named from the prefix and the state's name. Each metric's
 * single value is the number of live threads in that state at the moment of sampling.
 */
package com.dorratra.introscope.thread.management;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;

/**
 * Counts the threads of this JVM by state.
 */
public class ThreadTracking
{
	/**
	 * One metric per thread state, "&lt;prefix&gt;&lt;State&gt;:Thread Count", counted now; the
	 * harvest bounds are not needed for a count taken at once.
	 */
	public AgentMetricData[] harvestThreadMetrics(long harvestStart, long harvestEnd, String prefix) throws BadlyFormedNameException
	{
		Thread.State[] states = Thread.State.values();
		int[] counts = new int[states.length];
		// Threads that end between listing the ids and reading their info come back as null
		// entries, and the loop skips them.
		ThreadInfo[] infos = ManagementFactory.getThreadMXBean().getThreadInfo(ManagementFactory.getThreadMXBean().getAllThreadIds());
		for (ThreadInfo info : infos)
			if (info != null)
				counts[info.getThreadState().ordinal()]++;
		AgentMetricData[] metrics = new AgentMetricData[states.length];
		for (int i = 0; i < states.length; i++)
			metrics[i] = new AgentMetricData(new AgentMetric(prefix + states[i].name() + ":Thread Count"), new double[] { counts[i] }); // $NON-NLS-1$
		return metrics;
	}
}
