/*
 * Counts errors for TIBCO BW processes when the traced call threw or when the probed method is
 * named handleError (any case), taking invocation parameter 2 as the Throwable in the latter case.
 * All work happens at trace start; finish does nothing. Each error adds an incident to the
 * component's Errors Per Interval metric. When multi-boundary blame stack support is enabled, the
 * error is also counted on the Errors Per Interval metric of the frontend found through the
 * cross-process correlation ID.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class JobErrorTracer extends ASingleMetricTracerFactory implements KConstants {

	private static final String tracerName = "JobErrorTracer";
	
	public JobErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
    }
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
        return null;
    }

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		ProbeIdentification probIdentification = data.getProbeInformation().getProbeIdentification();
		boolean threw = false;
		boolean handleerror = false;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		if(data.hasInvocationThrownException())
	    {
			threw = true;
	    }
		// A thrown exception takes precedence: for a handleError call that also threw, the thrown
		// exception is reported instead of parameter 2.
		if(probIdentification.getProbeMethodName().equalsIgnoreCase("handleError"))
		{
			handleerror =true;
		}
		if((threw == true) || (handleerror == true)){

			Throwable error = null;
			if(threw == true) {
				error = data.getInvocationThrownException();
			}
			else
			{
				error = (Throwable) data.getInvocationParameterAsObject(2);
			}
			String component  = formatParameterizedResource(data);
			String errorMessage = component + ": " + error.getMessage();
	        String Metricname = component + ":" + "Errors Per Interval";
			// The boundary error is noted only when the error snapshot feature flags the message,
			// while the Errors Per Interval incident below is added in every case.
			if(ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)){
		    	getAgent().IAgent_getComponentTracer().noteBoundaryError();
		    }
			try {
				// Uses the non-safe getter, so a metric name already registered with another type
				// raises ESEException, which is reported through Assertion.wilyFail instead of
				// propagating.
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
    			
    			if(TibcoBWUtils.isMBBSEnabled()) {
    				//from the correlation ID get the Frontend
    				String correlationId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                	MultiBoundaryBlameStackFeature blameStackFeature = (MultiBoundaryBlameStackFeature) MultiBoundaryBlameStackFeature.instance.get();
                	String frontend = blameStackFeature.getCollector().getFrontend(correlationId);
                	// When no frontend is known for this correlation ID, only the component-level
                	// metric is counted and a warning is logged.
                	if(frontend != null) {
                		StringBuilder sbFrontend = new StringBuilder();
            			sbFrontend.append(frontend);
            			sbFrontend.append(":");
            			sbFrontend.append("Errors Per Interval");
            			
            			getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(sbFrontend.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
                	} else {
                		TibcoBWUtils.getLogger().warn("No Frontend available for BP: " + component + " This is either a spawned process or subprocess of a spawned process.");
                	}
    				
    			}
			    if (isDebugEnabled)
			    	TibcoBWUtils.getLogger().debug(tracerName+errorMessage);
			} catch (ESEException e) {
				Assertion.wilyFail("Metric type conflict"+ e.getMessage());
			}
		    
		}
	}

}
