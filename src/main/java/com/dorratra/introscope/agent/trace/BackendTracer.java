/*
 * Extends the blame point so that a backend call made under a frontend also reports into that
 * frontend's Called Backends branch. At start it reads the frontend from the blame-stack snapshot
 * and stores the combined resource in the InvocationData under a per-component key. At finish the
 * base class first pops the component and says whether an error was noted. Then, under the stored
 * resource, it records the response time, a count and, for an error, an error incident.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

/**
 * The blame point where the application calls out of itself (a database, another process). Besides
 * its own metrics, a call made under a frontend also records its response time, count and error
 * under "&lt;frontend&gt;|Called Backends|&lt;backend&gt;", so that the backend's time and errors
 * are blamed on the frontend that led to them.
 */
public class BackendTracer extends BlamePointTracer
{
	public static final String kCalledBackendsSegment = "|Called Backends|";

	/**
	 * The component is appended to this prefix, so several backend tracers of one call keep
	 * separate entries.
	 */
	private static final String kCalledBackendKey = BackendTracer.class.getName() + ".calledBackend.";

	public BackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data, String component)
	{
		String frontend = getComponentTracer().getSnapshot(component).getFrontend();
		// Skipped when there is no frontend or the backend is its own frontend; frontend "Web"
		// with component "Db" stores "Web|Called Backends|Db".
		if (frontend != null && !frontend.equals(component))
			data.put(kCalledBackendKey + component, frontend + kCalledBackendsSegment + component);
		// The snapshot is read before super puts this component on the stack.
		super.doStartBlamePointTrace(tracerIndex, data, component);
	}

	protected boolean removeComponentFromBlameStack(String component, InvocationData data)
	{
		boolean error = super.removeComponentFromBlameStack(component, data);
		String called = (String) data.get(kCalledBackendKey + component);
		if (called != null)
		{
			DataAccumulatorFactory factory = getDataAccumulatorFactory();
			factory.safeGetIntegerAverageDataAccumulator(called + ":" + kResponseTimeAttribute)
				.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());
			factory.safeGetLongIntervalCounterDataAccumulator(called + ":" + kPerIntervalAttribute)
				.ILongIntervalCounterDataAccumulator_addSingleIncident();
			ILongIntervalCounterDataAccumulator errors = factory.safeGetLongIntervalCounterDataAccumulator(called + ":" + kErrorsAttribute);
			if (error)
				errors.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
		return error;
	}
}
