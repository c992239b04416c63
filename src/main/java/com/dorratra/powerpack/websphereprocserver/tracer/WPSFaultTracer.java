package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Fault Metrics Tracer
 * 
 * This class is to create the fault metric for the WPS Agent
 * 
 */
public final class WPSFaultTracer extends ASingleMetricTracerFactory
{
	private IAgent mAgent;
	public WPSFaultTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object objectInstrumented) 
	{
		super(agent, attributeListing, probeIdentification, objectInstrumented);
		mAgent = agent;
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		//get the process name 
		String originalComponentName = formatParameterizedName(data);
		// The component name is the formatted name up to the first colon, so "OrderProcess:step"
		// gives "OrderProcess".
		int colIndex = originalComponentName.indexOf(":");
		originalComponentName = originalComponentName.substring(0,colIndex);
		// adding the component as a part of the fault metric
		getComponentTracer().addComponent(originalComponentName);
	}	
	protected final IDataAccumulator createDataAccumulator(String createMetricName)
	{
		// Each fault metric is a per-interval incident counter.
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(createMetricName);
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		boolean fault = false;
		String faultname = "";
		String rootcause = "unknown";
		Throwable rootcauseobj = null;
		Object bpelexception = null;

		// Parameter 2 carries the BPEL exception, and null means the invocation ended without a
		// fault.
		bpelexception = data.getInvocationParameterAsObject(2);

		// if we have a BPELException, we have a BPEL Fault
		if (bpelexception!=null)
		{
			fault = true;
		}

		Object topObj = bpelexception;
		// If we have a fault, we will get the information.
		if(fault)
		{
			try
			{
				// If either reflective call fails, the error is reported and the fault is still
				// flagged with whatever values were read so far.
				faultname = (String) WESBUtils.invokeMethodOnObject(topObj, "getFaultName", null, null);
				rootcauseobj = (Throwable) WESBUtils.invokeMethodOnObject(topObj, "getRootCause", null, null);

				// look for the root cause...if not available, set to unknown
				if((rootcauseobj!=null))
				{
					rootcause = rootcauseobj.getMessage();
					// A root cause whose message is null or empty is reported as unknown, the same
					// as a missing root cause.
					if((rootcause==null) || (rootcause.equals("")))
					{
						rootcause = "unknown";
					}
				}
			}
			catch(Exception exception)
			{
				WESBUtils.handleError(mAgent, "WProcServer_Error_TT", exception);
			}

			// log the fault
			ErrorSnapshotFeatureFactory.flagErrorInManagedApplication("Fault Name: " + faultname + " and Root Cause: " + rootcause);
		}
		String originalComponentName = formatParameterizedName(data);
		int colIndex = originalComponentName.indexOf(":");
		// This must derive the same name as startTrace so removeComponent and getSnapshot match
		// the component added there.
		originalComponentName = originalComponentName.substring(0,colIndex);
		// removing the metric from the blame stack
		getComponentTracer().removeComponent(originalComponentName);
		// creating the fault metric
		BlameStackSnapshot snapshot = getComponentTracer().getSnapshot(originalComponentName);
		// The component is removed either way, but an incident is counted only if the result
		// filter passes and the accumulator is not shut off.
		if (invocationPassesResultFilter(data))
		{
			ILongIntervalCounterDataAccumulator count = (ILongIntervalCounterDataAccumulator) getDataAccumulator(data);
			if (!count.IDataAccumulator_isShutOff())
				count.ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
		}
	}	
}
