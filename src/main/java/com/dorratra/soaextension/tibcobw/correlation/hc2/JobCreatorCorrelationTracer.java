/*
 * Attaches correlation data to a newly created job once the traced call finishes. The job is the
 * traced object, and its context map is read and written through a reflected field. When the map
 * has no "CorID" entry, a CorrelationId is constructed, the next cross-process call is marked
 * non-blocking, and the outgoing serializable data is stored under that key. With MBBS enabled, a
 * front end entry is registered for the correlation id unless one already exists. The base
 * finishTrace runs afterwards even if this work fails.
 */
package com.dorratra.soaextension.tibcobw.correlation.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * This Tracer stores the correlation information in the context of a created job.
 */
public class JobCreatorCorrelationTracer extends CorrelationTracer implements KConstants {

    public JobCreatorCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Failures are logged at info level and give null, which the caller treats like a job without
     * a map.
     */
    private HashMap getProcessContextMap(Object processContext) {
        HashMap ctxMap = null;
        try {
            ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
        } catch (Exception e) {
            fLogger.info("Exception in getProcessContextMap :" + e.toString());
        }
        return ctxMap;
    }

    private void setProcessContextMap(Object processContext, HashMap ctxMap) {
        try {
            TibcoReflectionCache.getF_Job_M(processContext).set(processContext, ctxMap);
        } catch (Exception e) {
            fLogger.info("Exception in setProcessContextMap :" + e.toString());
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationdata) {
        HashMap ctxMap = null;
        Object processContext = invocationdata.getInvocationObject();
        SharedCrossProcessData.SerializableSharedCrossProcessData correlationData = null;

        boolean debug = fLogger.isDebugEnabled();
        try {

            // A null traced object skips the read and falls through to a fresh empty map.
            if (processContext != null) {
                ctxMap = getProcessContextMap(processContext);
            }

            if (ctxMap == null) {
                ctxMap = new HashMap();
            }

            // An existing "CorID" entry is kept, so a job that already carries correlation data
            // gets no second id when this tracer runs for it again.
            if (!ctxMap.containsKey("CorID")) {
                new CorrelationId();

                // The order is the same as in the spawned-process tracer: construct the id, mark
                // the next call non-blocking, then take the serializable data.
                SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
                // mark the next cross-process call as non-blocking before taking the outgoing data
                cache.markNextCrossProcessCallAsNonBlocking();
                correlationData = cache.getOutgoingSerializableInstance();

                if (correlationData != null) {
                    if (debug) {
                        fLogger.debug("JobCreatorCorrelationTracer::ITracer_finishTrace Inserting Correlation Id "
                                + correlationData);
                    }
                    ctxMap.put("CorID", correlationData);
                    if (TibcoBWUtils.isMBBSEnabled()) {
                        String corId = cache.getCorrelationID();
                        // Only the first job seen for a given correlation id registers a front
                        // end, so later jobs with the same id keep the original entry.
                        if (TibcoMBBSUtil.getFrontend(corId) == null && invocationdata != null) {
                            TibcoMBBSUtil.addFrontendEntry(corId, invocationdata);
                            if (debug) {
                                fLogger.debug("JobCreatorCorrelationTracer:: Adding frontend: "
                                        + TibcoMBBSUtil.getLastFrontendCursor(invocationdata) + " for id:" + corId);
                            }
                        }
                    }
                    // The map is written back only when data was produced; with null data a new
                    // empty map is never stored.
                    setProcessContextMap(processContext, ctxMap);
                }
            }
        } catch (Throwable exception) {
            fLogger.error("JobCreatorCorrelationTracer:ITracer_finishTrace : Unexpected Error.", exception);
            TibcoBWUtils.dumpStackTrace(exception);
        }

        super.ITracer_finishTrace(tracerIndex, invocationdata);
    }
}
