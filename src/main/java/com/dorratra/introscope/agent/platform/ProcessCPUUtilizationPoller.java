/*
 * Samples the current process's CPU utilization on each heartbeat run, rounds it to a whole
 * percent and records it in an integer percentage accumulator named kMetricName, whose metric it
 * exposes. Resetting before the first run sets the baseline. It has no feedback channel, so
 * library failures are dropped silently, just like unavailable figures.
 */
package com.dorratra.introscope.agent.platform;

import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Records the CPU utilization of this process, in percent of all processors, at each run.
 */
public class ProcessCPUUtilizationPoller implements IMetricRecordingAwareDataPoller, ITimestampedRunnable {
	public static final String kMetricName = "CPU:Utilization % (process)";

	private final IPlatformStatistics fPlatformStatistics;

	private final IIntegerAverageDataAccumulator fAccumulator;

	public ProcessCPUUtilizationPoller(DataAccumulatorFactory factory, IPlatformStatistics platformStatistics) {
		fPlatformStatistics = platformStatistics;
		// Fetched once at construction; every later run records into this same accumulator.
		fAccumulator = factory.safeGetIntegerPercentageDataAccumulator(kMetricName);
	}

	public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
		return new AgentMetric[] { fAccumulator.IDataAccumulator_getMetric() };
	}

	public void IMetricRecordingAwareDataPoller_resetPoller() {
		try {
			fPlatformStatistics.IPlatformStatistics_resetCPUUtilizationForCurrentProcess();
		} catch (PlatformLibraryException e) {
			// the next run measures from the previous snapshot
		} catch (PlatformStatUnavailableException e) {
			// the next run measures from the previous snapshot
		}
	}

	/**
	 * A figure that cannot be read records nothing this time.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis) {
		try {
			// A figure of 99.6 is recorded as 100, and 0.4 as 0.
			fAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(
				(int) Math.round(fPlatformStatistics.IPlatformStatistics_getCPUUtilizationForCurrentProcess()));
		} catch (PlatformLibraryException e) {
			// nothing recorded
		} catch (PlatformStatUnavailableException e) {
			// nothing recorded
		}
	}
}
