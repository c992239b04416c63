/*
 * Adds no metric of its own: when the traced call has thrown, it logs the formatted name and the
 * cause and increments the self error metric through ErrorFeature.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Increments the error metric of the traced method when it throws an
 * exception.
 */
public class ErrorIncidentReportingTracer extends ASingleMetricTracerFactory
{

	public ErrorIncidentReportingTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected IDataAccumulator createDataAccumulator (String lowerBound)
	{
		// Returns no accumulator, so this tracer keeps no per-call data; only the error metric is
		// updated.
		return null;
	}

	@Override
	public void ITracer_finishTrace (int tracerIndex, InvocationData data)
	{
		try
		{
			if (data.hasInvocationThrownException())
			{
				// The formatted name is used only in the debug message below.
				String name = formatParameterizedName(data);
	
				WMUtils.getLogger().debug(
						"ErrorIncidentReportingTracer::Reporting Error at " + name + " for the Cause"
								+ data.getInvocationThrownException().getMessage());
	
				ErrorFeature.incrementSelfErrorMetric(data);
			}
	
		}
		catch (Exception ex)
		{
			// Failures are logged only at debug level and never reach the traced call.
			WMUtils.getLogger().debug(ex.getMessage());
		}
	}

	/**
	 * Nothing happens on entry; all the work depends on the outcome seen at finish.
	 */
	@Override
	public void ITracer_startTrace (int tracerIndex, InvocationData data)
	{
	}
}
