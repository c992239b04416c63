/*
 * Samples one processor's utilization from an IPlatformStatistics on each heartbeat run, rounds it
 * to a whole percent and records it in an integer percentage accumulator, whose single metric it
 * exposes. Figures are requested by the linear index, and the OS processor name only builds the
 * metric name. A reset before the first run gives the statistics a baseline to measure from.
 * Library failures go to the feedback channel at debug level, and an unavailable figure is
 * skipped.
 */
package com.dorratra.introscope.agent.platform;

import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Records the utilization of one processor, in percent, at each run, under
 * "CPU|Processor &lt;OS name&gt;:Utilization % (aggregate)".
 */
public class AggregateCPUUtilizationPoller implements IMetricRecordingAwareDataPoller, ITimestampedRunnable {
	public static final String kMetricSuffix = ":Utilization % (aggregate)";

	private final IModuleFeedbackChannel fFeedback;

	private final IPlatformStatistics fPlatformStatistics;

	/**
	 * Every statistics call uses this index; it is separate from the OS processor name used in the
	 * metric name.
	 */
	private final int fLinearZeroBasedIndex;

	private final IIntegerAverageDataAccumulator fAccumulator;

	public AggregateCPUUtilizationPoller(IModuleFeedbackChannel feedback, DataAccumulatorFactory factory,
		IPlatformStatistics platformStatistics, int linearZeroBasedIndex, int osProcessorName) {
		fFeedback = feedback;
		fPlatformStatistics = platformStatistics;
		fLinearZeroBasedIndex = linearZeroBasedIndex;
		// The accumulator is fetched once here, under the processor resource name followed by
		// kMetricSuffix, and every run records into it.
		fAccumulator = factory.safeGetIntegerPercentageDataAccumulator(
			PlatformStatisticsHandler.constructProcessorSpecificResource(osProcessorName) + kMetricSuffix);
	}

	public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
		return new AgentMetric[] { fAccumulator.IDataAccumulator_getMetric() };
	}

	public void IMetricRecordingAwareDataPoller_resetPoller() {
		try {
			fPlatformStatistics.IPlatformStatistics_resetAggregateCPUUtilizationForProcessor(fLinearZeroBasedIndex);
		} catch (PlatformLibraryException e) {
			fFeedback.debug(e);
		} catch (PlatformStatUnavailableException e) {
			// the next run measures from the previous snapshot
		}
	}

	/**
	 * A figure that cannot be read records nothing this time.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis) {
		try {
			// Math.round and then the cast turn 37.5 into 38 and 37.49 into 37.
			fAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(
				(int) Math.round(fPlatformStatistics.IPlatformStatistics_getAggregateCPUUtilizationForProcessor(fLinearZeroBasedIndex)));
		} catch (PlatformLibraryException e) {
			fFeedback.debug(e);
		} catch (PlatformStatUnavailableException e) {
			// nothing recorded
		}
	}
}
