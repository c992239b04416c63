/*
 * When a traced activity call ends with an exception, this tracer counts it in a per-resource
 * "Errors Per Interval" interval counter, may flag a boundary error, and logs the message at debug
 * level. Trace start and normal returns do nothing.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class ActivityErrorTracer extends ASingleMetricTracerFactory
{
	private static final String tracerName = "ActivityErrorTracer";

	public ActivityErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns null. The counter this tracer feeds is fetched by name from the accumulator factory
	 * in ITracer_finishTrace instead.
	 */
	protected IDataAccumulator createDataAccumulator(String arg0)
	{
		return null;
	}

	public void ITracer_finishTrace(int index, InvocationData data)
	{
		if (data.hasInvocationThrownException())
		{
			Throwable e = data.getInvocationThrownException();
			String component =formatParameterizedResource(data);
			String errorMessage = component + ": " + e.getMessage();
			// Example: a resource of "P|A" and a message of "timeout" give errorMessage "P|A:
			// timeout" and the metric "P|A:Errors Per Interval". A null message appears as "null".
			String Metricname = component + ":" + "Errors Per Interval";
			if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
				getAgent().IAgent_getComponentTracer().noteBoundaryError();

			// Count the error and log it
			try
			{
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname)
						.ILongIntervalCounterDataAccumulator_addSingleIncident();
				TibcoBWUtils.getLogger().debug(this.tracerName + errorMessage);

			}
			catch (ESEException esee)
			{
				// Raised when the metric name already exists with another accumulator type. The
				// error is reported through an assertion instead of reaching the traced code.
				Assertion.wilyFail("Metric type conflict" + esee.getMessage());
			}
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{

	}

}
