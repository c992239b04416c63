/*
 * Caches one data accumulator per formatted metric name and moves a call's component on and off
 * the agent's blame stack. getDataAccumulator formats the name for the call, then looks up or
 * creates its accumulator under a lock on the shared map. addToBlameStackIfEnabled records the
 * component in the InvocationData. removeFromBlameStackIfEnabledAndReturnSnapshot reads it back
 * from there rather than formatting again, so finishing takes off exactly the name that was put
 * on.
 */
package com.dorratra.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * A single-instance tracer that reports to one metric per formatted name, the accumulator for it
 * made once by createDataAccumulator.
 */
public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory
{
	/**
	 * Shared by every call of the probe on every thread; it is read and written only inside a
	 * block synchronized on the map itself.
	 */
	private final Map<String, IDataAccumulator> fAccumulators = new HashMap<String, IDataAccumulator>();

	public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	/**
	 * The accumulator for the metric name; may return null for tracers that get their
	 * accumulators otherwise.
	 */
	protected abstract IDataAccumulator createDataAccumulator(String metricName);

	/**
	 * Whether this call's result is recorded; no result filter is set here, so every call is.
	 */
	protected boolean invocationPassesResultFilter(InvocationData data)
	{
		return true;
	}

	/**
	 * The accumulator for formatParameterizedName(data), made on first use.
	 */
	protected IDataAccumulator getDataAccumulator(InvocationData data)
	{
		String name = formatParameterizedName(data);
		synchronized (fAccumulators)
		{
			IDataAccumulator accumulator = fAccumulators.get(name);
			if (accumulator == null)
			{
				// A null accumulator is not cached, so createDataAccumulator is asked again on the
				// next call with that name.
				accumulator = createDataAccumulator(name);
				if (accumulator != null)
					fAccumulators.put(name, accumulator);
			}
			return accumulator;
		}
	}

	// the call as a component of the blame stack, in the first (non-hc2) mode of the tracers
	/**
	 * Puts the call's formatted name on the blame stack when the agent's tracers run in their
	 * first mode (introscope.agent.oldMode).
	 */
	protected void addToBlameStackIfEnabled(InvocationData data)
	{
		String component = formatParameterizedName(data);
		// A null name (no "name" parameter) or an agent not in its old mode leaves the call off
		// the stack with its component name unset, which later makes removal return null.
		if (component == null || !getComponentTracer().isAgentOldMode())
			return;
		data.setComponentName(component);
		getComponentTracer().addComponent(component, data);
	}

	/**
	 * Takes the component addToBlameStackIfEnabled put there off the blame stack.
	 * @return the stack as it was with the component on it, or null if none was put there
	 */
	protected BlameStackSnapshot removeFromBlameStackIfEnabledAndReturnSnapshot(InvocationData data)
	{
		String component = data.getComponentName();
		if (component == null)
			return null;
		// The snapshot is taken before removal so that it still holds this component.
		BlameStackSnapshot snapshot = getComponentTracer().getSnapshot(component);
		getComponentTracer().removeComponent(component);
		return snapshot;
	}
}
