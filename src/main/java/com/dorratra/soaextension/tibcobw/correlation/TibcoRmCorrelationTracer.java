/*
 * Strips the "CorID" entry from a job's process instance variables when the traced call starts.
 * The job data is the call's first argument, and its variable map is read and written through a
 * reflected field from TibcoReflectionCache. The map is written back only when the key was
 * present, and a missing map or any failure leaves the job unchanged apart from a log entry.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Removes the correlation information from the process instance variables of a job.
 */
public class TibcoRmCorrelationTracer extends CorrelationTracer {

    public TibcoRmCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Returns the map in the job data's processInstanceVars field, or null after logging when the
     * reflective access or the HashMap cast fails.
     */
    private HashMap getVarMap(Object jobData) {
        HashMap ctxMap = null;
        try {
            ctxMap = (HashMap) TibcoReflectionCache.getF_JobData_processInstanceVars(jobData).get(jobData);
        } catch (Exception e) {
            fLogger.error("Exception in getProcessContextMap :" + e.toString());
        }
        return ctxMap;
    }

    private void setVarMap(Object jobData, HashMap varMap) {
        try {
            TibcoReflectionCache.getF_JobData_processInstanceVars(jobData).set(jobData, varMap);
        } catch (Exception e) {
            fLogger.error("Exception in getProcessContextMap :" + e.toString());
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        try {

            boolean debug = fLogger.isDebugEnabled();
            SharedCrossProcessData crossProcessData = null;

            Object jobData = data.getInvocationParameterAsObject(0);
            HashMap varMap = null;

            Object ctxObj = getVarMap(jobData);
            if (ctxObj != null) {
                varMap = (HashMap) ctxObj;
            }

            // A null map, or one without the key, causes no write at all, so jobs that never
            // carried correlation data are left as they are.
            if (varMap != null && varMap.containsKey("CorID")) {
                varMap.remove("CorID");
                // The map was changed in place, so this stores the same object again.
                setVarMap(jobData, varMap);
                fLogger.debug("TibcoRmCorrelationTracer Correlation Information removed");
            }

        } catch (Throwable exception) {
            fLogger.error("Error on Removing the Crossprocess data: " + Thread.currentThread().getName() + "     "
                    + exception);
        }

    }

}
