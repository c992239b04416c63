/*
 * Counts a backend call a second time when the thread's snapshot names a frontend other than the
 * backend itself. At start it reads that frontend before the backend is pushed and stores the
 * pair's metric name on the invocation data under a per-component key. When the base finish pops
 * the component, the override reads that name back and records the elapsed time and the error flag
 * into the pair's element, which is built on first use and cached by metric name.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.util.properties.AttributeListing;

/**
 * The hc2 blame point where the application calls out of itself. A call made under a frontend
 * also records, as the first version does, its response time, count and errors under
 * "&lt;frontend&gt;|Called Backends|&lt;backend&gt;", through the transaction element of that
 * pair.
 */
public class BackendTracer extends BlamePointTracer
{
	/**
	 * The component name is appended to this prefix, so each backend component of the call keeps
	 * its own pair name on the data.
	 */
	private static final String kCalledBackendKey = BackendTracer.class.getName() + ".calledBackend.";
	private static final String kResponseTimeAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kResponseTimeAttribute;
	private static final String kPerIntervalAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kPerIntervalAttribute;
	private static final String kErrorsAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kErrorsAttribute;

	/** The elements of the frontend-backend pairs, by metric name. */
	private final ConcurrentMap<String, WilyTransactionElement> fCalledElements = new ConcurrentHashMap<String, WilyTransactionElement>();

	public BackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data)
	{
		String component = data.getComponentNameAt(tracerIndex);
		if (component == null)
		{
			component = getComponentName(data);
			data.setComponentNameAt(component, tracerIndex);
		}
		// This is read before super.doStartBlamePointTrace pushes the component, so the snapshot
		// still shows the caller's frontend. A backend reached with no frontend, or one that is
		// its own frontend, gets no pair.
		String frontend = getComponentTracer().getSnapshot(component).getFrontend();
		if (frontend != null && !frontend.equals(component))
			data.put(kCalledBackendKey + component,
				frontend + com.dorratra.introscope.agent.trace.BackendTracer.kCalledBackendsSegment + component);
		super.doStartBlamePointTrace(tracerIndex, data);
	}

	protected boolean removeComponentFromBlameStack(String component, InvocationData data)
	{
		// The base pop runs first. Its error flag is recorded into the pair element and is also
		// returned unchanged, so the component's own element records the same flag.
		boolean error = super.removeComponentFromBlameStack(component, data);
		String called = (String) data.get(kCalledBackendKey + component);
		if (called != null)
		{
			WilyTransactionElement element = fCalledElements.get(called);
			if (element == null)
			{
				// The pair element keeps only response time, the per-interval count and errors.
				// Its concurrent and stall repositories are null and start is never called on it,
				// so only finish touches it.
				element = new WilyTransactionElement(called, called, 0, false, null, null, null, null,
					WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createTimerMetric(called + ":" + kResponseTimeAttribute)),
						AverageMetricGathererWrapper.getFactory(true).newRepository()),
					WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createPerIntervalMetric(called + ":" + kPerIntervalAttribute)),
						new MetricRepository(MetricRepository.kIntervalCount)),
					null,
					WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createErrorsMetric(called + ":" + kErrorsAttribute)),
						new MetricRepository(MetricRepository.kIntervalCount)),
					null, data.getProbeInformation(), false, false, 0L);
				fCalledElements.put(called, element);
			}
			element.IBlameTransactionElement_finish(data.getWallClockElapsedTime(), error);
		}
		return error;
	}
}
