/*
 * Adds a sixth repository that counts faults per interval. The five blame metrics are passed to
 * WilyTransactionElement with no downstream subscriptions and no filter bit, and callers invoke
 * incrementFaults once per fault.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.Map;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * A blame component's transaction element that also counts the faults (business errors the
 * application reports without an exception) of its calls.
 */
public class FaultedBlameTransactionElement extends WilyTransactionElement
{
	private final IRepository fFaults;

	/**
	 * @param faultMetrics the fault metric first; the faults are counted per interval under it
	 */
	public FaultedBlameTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent,
		IBlameTransactionElement previous, IBlameTransactionElement start, Map metrics, IRepository timer, IRepository perInterval,
		IRepository concurrent, IRepository errors, IRepository stalls, ProbeInformation probeInformation, AgentMetric[] faultMetrics)
	{
		super(key, metricName, blameStatus, isStartTrace, parent, previous, start, metrics, timer, perInterval, concurrent, errors, stalls,
			probeInformation, false, false, 0L);
		// The fault repository goes through the global gatherer, so elements naming the same fault
		// metric share it. An empty faultMetrics array leaves it unbound, and incrementFaults then
		// records nothing.
		fFaults = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(faultMetrics),
			new MetricRepository(MetricRepository.kIntervalCount));
	}

	public void incrementFaults()
	{
		if (fFaults != null)
			fFaults.IRepository_record(1);
	}
}
