/*
 * Static helpers for faults: they build transaction elements that can count faults, count into
 * them, send a snapshot and decorate the trace. The counter lives in
 * FaultedBlameTransactionElement objects. incrementFaultMetric finds them later as the tracers'
 * start cursors in the InvocationData, so a fault counts only for tracers whose start cursor is
 * such an element. The snapshot and decoration helpers obtain the agent themselves and do nothing
 * without one.
 */
package com.dorratra.introscope.agent.feature;

import java.util.Map;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * What the hc2 tracers do with a fault, a business error the application reports without an
 * exception: it counts in the fault metric of the call's transaction element, is sent as an error
 * snapshot and is given to the thread's current component as a parameter.
 */
public final class FaultFeature
{
	/**
	 * Key under which the fault message goes into the component's transaction trace parameters.
	 */
	public static final String kFaultMessageParameter = "Fault Message";

	private FaultFeature()
	{
	}

	/**
	 * A transaction element with the repositories given and, for the first of faultMetrics, a
	 * count of faults per interval.
	 */
	public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String metricName, int blameStatus,
		boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, Map metrics,
		IRepository timer, IRepository perInterval, IRepository concurrent, IRepository errors, IRepository stalls,
		ProbeInformation probeInformation, AgentMetric[] faultMetrics, boolean subscribeToDownstreamErrors,
		boolean subscribeToDownstreamStalls, boolean subscribeToDownstreamFaults)
	{
		// Always builds a FaultedBlameTransactionElement, which is the type incrementFaultMetric
		// later recognizes.
		return new FaultedBlameTransactionElement(key, metricName, blameStatus, isStartTrace, parent, previous, start, metrics, timer,
			perInterval, concurrent, errors, stalls, probeInformation, faultMetrics);
	}

	public static WilyTransactionElement createFaultedBlameTransactionElement(Object key, String metricName, int blameStatus,
		boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, Map metrics,
		IRepository timer, IRepository perInterval, IRepository concurrent, IRepository errors, IRepository stalls,
		ProbeInformation probeInformation, AgentMetric[] faultMetrics)
	{
		// Shorter overload that sets all three downstream subscriptions to false.
		return createFaultedBlameTransactionElement(key, metricName, blameStatus, isStartTrace, parent, previous, start, metrics, timer,
			perInterval, concurrent, errors, stalls, probeInformation, faultMetrics, false, false, false);
	}

	/**
	 * Sends an error snapshot of the thread's transaction with the fault message.
	 */
	public static void constructAndSendFaultSnapshotToServer(InvocationData data, String faultMessage, IAgent agent)
	{
		// Takes the same path as errors, so having no agent or having snapshots switched off drops
		// the fault silently.
		ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(faultMessage);
	}

	/**
	 * Gives the thread's current component the fault message as a parameter of its transaction
	 * trace.
	 */
	public static void decorateTransactionsWithFault(InvocationData data, String faultMessage)
	{
		try
		{
			// Without an agent the catch below makes this call do nothing.
			AgentShim.getAgent().IAgent_getComponentTracer().addExtraParameter(kFaultMessageParameter, faultMessage);
		}
		catch (AgentNotAvailableException e)
		{
			// no agent, no transaction
		}
	}

	/**
	 * Counts a fault in the faulted elements the tracers of the call started in.
	 */
	public static void incrementFaultMetric(InvocationData data)
	{
		// One slot per tracer of the probe. For example, with three tracers where only index 1
		// started a faulted element, a single fault is counted, on that element.
		for (int i = 0; i < data.getProbeInformation().getTracerCount(); i++)
		{
			// Other cursor types, and null, fail the instanceof test and are skipped.
			if (data.getStartCursorAt(i) instanceof FaultedBlameTransactionElement)
				((FaultedBlameTransactionElement) data.getStartCursorAt(i)).incrementFaults();
		}
	}
}
