/*
 * Records errors for several business-process engine methods, chosen by the probed method's name.
 * On entry, only handleSubprocessDone acts: it stores its fourth argument as the step id in
 * BPCache. On exit there are three cases. invokeWrapper counts an incident whenever it threw.
 * handleServiceError counts one only when the snapshot factory flags its error argument.
 * requestFail counts one under an "Errors Per Interval" metric unless the step is unknown.
 * Failures go to Assertion.wilyFail for ESEException and to WMUtils.handleError for anything else.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class BPMethodExceptionTracer extends ASingleInstanceTracerFactory {
	private static final String kProbeMethod_handleSubprocessDone = "handleSubprocessDone"; 
	private static final String kProbeMethod_requestFail = "requestFail";
	private static final String kProbeMethod_handleServiceError = "handleServiceError";
	private static final String kProbeMethod_invokeWrapper = "invokeWrapper";
	/**
	 * Used only to report failures through WMUtils.handleError.
	 */
	private IAgent fAgent;

	public BPMethodExceptionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
	}

	@Override
	public void ITracer_startTrace(int index, InvocationData data) 
	{
		if (data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals(kProbeMethod_handleSubprocessDone))
		{
			// The argument at index 3 is cast to String and stored as-is. This runs outside any
			// try block.
			BPCache.setStepId ( (String) data.getInvocationParameterAsObject(3));
		}
	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData data) 
	{
		String strProbeMethodName = null;


		DataAccumulatorFactory factory = null;
		try {
			factory = getDataAccumulatorFactory();
			strProbeMethodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();

			// invokeWrapper

			if (strProbeMethodName.equals(kProbeMethod_invokeWrapper)) {			

				WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, invokeWrapper has been invoked");

				// Nothing is recorded when invokeWrapper returns normally.
				if (data.hasInvocationThrownException()) {
					Throwable error = data.getInvocationThrownException();

					String errorMessage = error.getMessage();

					String name = formatParameterizedName(data);
					// A boundary error is noted only when the factory flags the message. The
					// incident below is counted either way, unlike in the handleServiceError case.
					if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)){
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
						WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding Snapshot from invokeWrapper");
					}

					// The formatted name is used directly as the metric name, with no suffix
					// added.
					factory.getLongIntervalCounterDataAccumulator(
							name).ILongIntervalCounterDataAccumulator_addSingleIncident();
					WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for invokeWrapper"  + name);

				}
			}
			else if (strProbeMethodName.equals(kProbeMethod_handleServiceError)) //handleServiceError
			{
				WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, handleServiceError has been invoked");
				// The error comes from the first argument, not from a thrown exception, so it is
				// recorded whether or not the method threw. A null argument ends in the Throwable
				// catch below.
				Throwable error = (Throwable) data.getInvocationParameterAsObject(0);
	
				String name = formatParameterizedName(data);
				
				String errorMessage = error.getMessage();
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)){
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
					WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding Snapshot from handleServiceError");
					
					
					// In this case the incident is counted only when the error was flagged.
					factory.getLongIntervalCounterDataAccumulator(
							name).ILongIntervalCounterDataAccumulator_addSingleIncident();
					WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for handleServiceError " + name);
				}
				
				// This is logged whether or not an incident was counted.
				WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace stopped EPI for handleServiceError "	 + name);
			}
			else if (strProbeMethodName.equals(kProbeMethod_requestFail)) // requestFail
			{
				WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, requestFail has been invoked");
				String strMetricResourceName = formatParameterizedName(data);
				// Example: a name of "Proc|S1" gives the metric "Proc|S1:Errors Per Interval". Any
				// name containing "UnknownStep" records nothing.
				if ((!strMetricResourceName.contains("UnknownStep")) ){
					String  EPIMetric = new StringBuilder().append(strMetricResourceName).append(":").append("Errors Per Interval").toString();
					factory.safeGetLongIntervalCounterDataAccumulator(EPIMetric).ILongIntervalCounterDataAccumulator_addSingleIncident();
					WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for requestFail"	+ EPIMetric);
				}
			} 
		} catch (ESEException e) {
			// An ESEException goes to Assertion.wilyFail rather than to handleError.
			Assertion.wilyFail("Metric type conflict");
		} catch (Throwable t){
			// Any other failure is reported through WMUtils.handleError and not rethrown.
			WMUtils.handleError(fAgent, "ERROR_IN_BPMETHODEXCEPTIONTRACER", t);

		}

	
	}

	public boolean ITracerFactory_isShutoff() {

		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

}
