/*
 * Counts and reports errors when a traced method ends by throwing a qualifying exception. At
 * finish it increments the error metric and builds a message from the formatted resource and the
 * exception. It then sends an error snapshot and adds the error data to the transaction trace,
 * unless the errorsnapshot parameter turns snapshots off or the current transaction's error rule
 * rejects the error.
 */
package com.dorratra.powerpack.alsb.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

public class MethodThrewErrorFlagReportingTracer extends MethodThrewErrorReportingTracer  {

	private static final String PARAM_ERROR_SNAPSHOT = "errorsnapshot";
	
	 protected void doFinishTrace(int tracerIndex, InvocationData data) {
         try {
             if (qualifyingExceptionWasThrown(data)) {
            	 
                 super.incrementErrorMetric(data);
                 String errorMessage = constructErrorMessage(data);
             
                 // The parameter check runs first, so the ErrorFeature rule is not evaluated when
                 // snapshots are off; the error metric above is counted either way.
                 if (calculateErrorSnapshotParameter() && ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), data.getInvocationThrownException(), errorMessage)) {
                     super.constructAndSendErrorSnapshot(data, errorMessage);
                     super.decorateTransactionTraceWithErrorData(data, errorMessage);
                 }
             }
         }
         catch (Exception e) {
             // Failures here are reported under the fault-tracer code and not propagated to the
             // traced method.
             ALSBUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
         }
   }
	 
	public MethodThrewErrorFlagReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
    /**
     * Each formatted metric name gets a long interval counter, so errors are totalled per
     * interval.
     */
    protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
       return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
    }
    
    /**
     * Defaults to true: a missing parameter or any value other than false in any letter case, such
     * as no, keeps snapshots on.
     */
    private boolean calculateErrorSnapshotParameter() {
        boolean createErrorsnapshot = true;
        String strCreateSnapshot = getParameter(PARAM_ERROR_SNAPSHOT);
        if (strCreateSnapshot != null && strCreateSnapshot.equalsIgnoreCase("false")) {
            createErrorsnapshot = false;
        }
        return createErrorsnapshot;
    }
    
    protected String constructErrorMessage(InvocationData data) {
        String errorMessage = null;
        if (data.hasInvocationThrownException()) {
            Throwable error = data.getInvocationThrownException();
            // For example, an IOException with message timeout gives the formatted resource
            // followed by java.io.IOException: timeout, and a null message appears as the text
            // null.
            errorMessage = formatParameterizedResource(data) + error.getClass().getName() + ": " + error.getMessage();
        }
        return errorMessage;
    }
    
    
   
}
