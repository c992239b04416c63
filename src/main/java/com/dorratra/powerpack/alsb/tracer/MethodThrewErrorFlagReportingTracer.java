/*
 * Counts errors thrown by the traced method in a per-interval counter metric and tracks the method
 * as a blame component. startTrace registers the formatted resource as a component and stores its
 * name on the invocation data. finishTrace reads that name back, decides whether to record an
 * error, and removes the component afterwards even if error handling failed. By default an
 * incident is counted only when the method threw and flagErrorInManagedApplication accepts a
 * message made of the exception class name, ": " and the exception's message.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class MethodThrewErrorFlagReportingTracer extends ASingleMetricTracerFactory {
    /**
     * Setting this parameter to "false" (in any case) counts every thrown exception without asking
     * flagErrorInManagedApplication.
     */
    private static final String PARAM_ERROR_SNAPSHOT = new String("errorsnapshot"); //$NON-NLS-1$
	public MethodThrewErrorFlagReportingTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Any failure here is logged and not rethrown, so the component name may never be set on the
	 * data.
	 */
	public final void ITracer_startTrace (int tracerIndex, InvocationData data) {
	
		try {
	   String originalComponentName = formatParameterizedResource(data);
	   getComponentTracer().addComponent(originalComponentName);	
	   data.setComponentNameAt(originalComponentName, tracerIndex);
	   ALSBUtils.getLogger().debug("MethodThrewErrorFlagReportingTracer startTrace():"+originalComponentName);
		}catch(Exception e) {
			 ALSBUtils.handleError(getAgent(),e.getMessage(), e);
		}
	}

	/**
	 * The tracer's metric is a long interval counter, the same type finishTrace fetches by name.
	 */
	@Override
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
	}
	
	/**
	 * Returns true unless the parameter is present and equals "false" ignoring case; for example
	 * "FALSE" turns the check off, while "no" or a missing value keeps it on.
	 */
	private boolean calculateErrorSnapshotParameter() { 
		 boolean createErrorsnapshot = true;    
		 String strCreateSnapshot = getParameter(PARAM_ERROR_SNAPSHOT);      
		 if(     (strCreateSnapshot != null)        
				 &&     (strCreateSnapshot.equalsIgnoreCase("false")) ) {      
			  createErrorsnapshot = false;      
		 }     
		 return createErrorsnapshot;  
		}

	public final void ITracer_finishTrace (int tracerIndex, InvocationData data) {
		 // When the check is off, an incident is counted only when the method threw.
		 boolean recordError = data.hasInvocationThrownException(); 
		String originalComponentName = data.getComponentNameAt(tracerIndex);
		try { 
			
			
		if(calculateErrorSnapshotParameter()) {        
			String errorMessage = null;        
			if (data.hasInvocationThrownException())         
			{       
				Throwable error = data.getInvocationThrownException();          
				String correlatedMetricName = data.getComponentNameAt(tracerIndex);
				// For example, an IOException with message "x" gives "java.io.IOException: x".
				errorMessage = error.getClass().getName() + ": " + error.getMessage();          
			}      
			// With no thrown exception the message stays null, so nothing is recorded.
			if (errorMessage != null){         
				recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);        
			}       
			else  {        
				recordError = false;      
			}     
		}
		ALSBUtils.getLogger().debug("MethodThrewErrorFlagReportingTracer finishTrace():"+originalComponentName);
         if (recordError) {
            try {
            	String name=formatParameterizedName(data);
            	 
            	BlameStackSnapshot snapshot = getComponentTracer().getSnapshot(name);
            	
                getAgent().IAgent_getComponentTracer().noteBoundaryError();
                // An ESEException from fetching or updating this counter is reported through an
                // assertion instead of the general error handler.
                ILongIntervalCounterDataAccumulator accum =getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name);
                accum.ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
            } 
            catch (ESEException metricReuseTypeException) { 
                Assertion.wilyFail("Metric type conflict");    
            }
           
        }
		}
		catch(Exception e) {
    		ALSBUtils.handleError(getAgent(),"ERROR_IN_FAULT_TRACER", e);	  		    			
    	}
		// Runs after both try blocks, so the component added in startTrace is removed even when
		// recording fails.
		if(originalComponentName != null) {
	 getComponentTracer().removeComponent(originalComponentName);
		}
	}

}
