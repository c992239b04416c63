/*
 * Publishes one potential leak as a group of agent metrics named LeakHunter|<id><suffix>. The
 * constructor gets each accumulator from the agent's factory and skips the allocation method, time
 * and stack trace when they are absent. It then records the starting size and leak state.
 * updateValues later refreshes those two changing metrics, and addAssignedField adds a numbered
 * field-name metric. tearDown removes every accumulator once, and the fTornDown flag, read and
 * written under the object lock, stops later field additions.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongConstantDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringConstantDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PotentialLeakMetrics {
	private final IAgent fAgent;
	private final String fPotentialLeakID;
	private final IStringConstantDataAccumulator fClassNameDataAccumulator;
	private final IStringConstantDataAccumulator fAllocationMethodDataAccumulator;
	private final ILongConstantDataAccumulator fAllocationTimestampDataAccumulator;
	private final IStringConstantDataAccumulator fAllocationStackTraceDataAccumulator;
	private final IIntegerFluctuatingCounterDataAccumulator fCurrentSizeDataAccumulator;
	private final IStringEveryEventDataAccumulator fCurrentlyLeakingDataAccumulator;
	/**
	 * One accumulator per recorded field name, in the order added; its size gives the next field
	 * index.
	 */
	private final List fFieldNameDataAccumulators;
	/**
	 * Set only by tearDown; once true, addAssignedField adds nothing and a second tearDown removes
	 * nothing.
	 */
	private boolean fTornDown;

	PotentialLeakMetrics(IAgent agent, String potentialLeakID, String className, String allocationMethod,
			long allocationTimestamp, String allocationStackTrace, String[] assignedFields, int currentSize,
			boolean isCurrentlyLeaking) {
		super();

		fAgent = agent;
		fPotentialLeakID = potentialLeakID;
		fTornDown = false;
		DataAccumulatorFactory daf = agent.IAgent_getDataAccumulatorFactory();

		fClassNameDataAccumulator = daf.safeGetStringConstantDataAccumulator(
				buildMetricNameFromSuffix(":Collection Class"),
				className);

		// A null method, a negative timestamp or a null stack trace leaves the matching field
		// null, and tearDown checks each of these before removing it.
		fAllocationMethodDataAccumulator =
			(allocationMethod == null)
				? null
				: daf.safeGetStringConstantDataAccumulator(
					buildMetricNameFromSuffix(":Allocation Method"),
					allocationMethod);

		fAllocationTimestampDataAccumulator =
			(allocationTimestamp < 0)
				? null
				: daf.safeGetTimestampConstantDataAccumulator(
					buildMetricNameFromSuffix(":Allocation Time"),
					allocationTimestamp);

		fAllocationStackTraceDataAccumulator =
			(allocationStackTrace == null)
				? null
				: daf.safeGetStringConstantDataAccumulator(
					buildMetricNameFromSuffix(":Allocation Stack Trace"),
					allocationStackTrace);

		fCurrentSizeDataAccumulator = daf.safeGetIntegerFluctuatingCounterDataAccumulator(
				buildMetricNameFromSuffix(":Size"));
		fCurrentlyLeakingDataAccumulator = daf.safeGetStringEveryEventDataAccumulator(
				buildMetricNameFromSuffix(":Currently Leaking"));
		fFieldNameDataAccumulators = new ArrayList();
		addAssignedFields(assignedFields);

		updateSize(currentSize); // initialize
		updateCurrentlyLeaking(isCurrentlyLeaking); // initialize
	}

	/**
	 * For ID abc and suffix :Size the result is LeakHunter|abc:Size.
	 */
	private String buildMetricNameFromSuffix(String suffix) {
		return new StringBuffer("LeakHunter|").append(fPotentialLeakID).append(suffix).toString();
	}

	/**
	 * Index 1 gives LeakHunter|<id>:Field Name, while index 3 gives LeakHunter|<id>:Field Name #3.
	 */
	private String buildFieldNameMetricNameFromIndex(int suffix) {
		String metricName = buildMetricNameFromSuffix(":Field Name");
		if (suffix > 1) { // the first field name metric carries no index
			metricName += " #" + String.valueOf(suffix);
		}
		return metricName;
	}

	public void updateValues(int currentSize, boolean isCurrentlyLeaking) {
		updateSize(currentSize);
		updateCurrentlyLeaking(isCurrentlyLeaking);
	}

	/**
	 * The value is written only while the agent has not shut off this metric; otherwise it is
	 * dropped.
	 */
	private void updateSize(int currentSize) {
		if (!fAgent
			.IAgent_isMetricShutOff(fCurrentSizeDataAccumulator.IDataAccumulator_getMetric())) {
			fCurrentSizeDataAccumulator
				.IIntegerCounterDataAccumulator_setValue(currentSize);
		}
	}

	private void updateCurrentlyLeaking(boolean isCurrentlyLeaking) {
		if (!fAgent
			.IAgent_isMetricShutOff(fCurrentlyLeakingDataAccumulator.IDataAccumulator_getMetric())) {
			// Each call records the text true or false as a new event rather than replacing a
			// constant.
			String isCurrentlyLeakingAsString =
				(isCurrentlyLeaking ? Boolean.TRUE : Boolean.FALSE).toString();
			fCurrentlyLeakingDataAccumulator.IStringEveryEventDataAccumulator_addString(
				isCurrentlyLeakingAsString);
		}
	}
	
	private void addAssignedFields(String[] assignedFields) {
		// The loop stops at the end of the array or at the first null entry, so any names after a
		// null are not added.
		for (int i = 0; i < assignedFields.length && assignedFields[i] != null; ++i) {
			addAssignedField(assignedFields[i]);
		}
	}

	public synchronized void addAssignedField(String fieldName) {
		if (!fTornDown) {
			// Indices start at 1, so the third field added gets index 3 and a name ending in #3.
			final int newIndex = fFieldNameDataAccumulators.size() + 1;
			final IStringConstantDataAccumulator accumulator = fAgent
					.IAgent_getDataAccumulatorFactory()
					.safeGetStringConstantDataAccumulator(
							buildFieldNameMetricNameFromIndex(newIndex),
							FieldRecord.getFullyQualifiedFieldName(fieldName));
			fFieldNameDataAccumulators.add(accumulator);
		}
	}

	public synchronized void tearDown() {
		// tear down all possible data accumulators
		if (!fTornDown) {
			// The flag is set first and under the same lock as addAssignedField, so no field
			// accumulator can be added after the list below has been walked.
			fTornDown = true;
			DataAccumulatorFactory daf = fAgent.IAgent_getDataAccumulatorFactory();
			daf.removeDataAccumulator(fClassNameDataAccumulator);

			if (fAllocationMethodDataAccumulator != null) {
				daf.removeDataAccumulator(fAllocationMethodDataAccumulator);
			}

			if (fAllocationTimestampDataAccumulator != null) {
				daf.removeDataAccumulator(fAllocationTimestampDataAccumulator);
			}

			if (fAllocationStackTraceDataAccumulator != null) {
				daf.removeDataAccumulator(fAllocationStackTraceDataAccumulator);
			}

			daf.removeDataAccumulator(fCurrentSizeDataAccumulator);
			daf.removeDataAccumulator(fCurrentlyLeakingDataAccumulator);

			for (Iterator iter = fFieldNameDataAccumulators.iterator(); iter.hasNext();) {
				IDataAccumulator accumulator = (IDataAccumulator) iter.next();
				daf.removeDataAccumulator(accumulator);
			}
		}
	}
}
