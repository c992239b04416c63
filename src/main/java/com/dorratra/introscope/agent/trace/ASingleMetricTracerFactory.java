package com.dorratra.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

/**
 * A single-instance tracer that reports to one metric per formatted name, the accumulator for it
 * made once by createDataAccumulator.
 */
public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory
{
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
				accumulator = createDataAccumulator(name);
				if (accumulator != null)
					fAccumulators.put(name, accumulator);
			}
			return accumulator;
		}
	}
}
