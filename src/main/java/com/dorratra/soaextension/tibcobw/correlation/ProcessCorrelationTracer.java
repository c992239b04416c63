/*
 * At the end of a traced job call, makes sure the shared cross-process cache holds a TxnTraceId,
 * generating a GUID when it has none. It then stores the outgoing serializable correlation data
 * under "CorID" in a context map and saves that map in the invocation data under "Context_M". At
 * the start of a traced job call, it looks for that map and, if it holds "CorID", syncs the static
 * cross-process cache with it. Both methods take the job context from invocation parameter 0. They
 * first read "Context_M" from the invocation data and fall back to a reflective read of the job's
 * map field.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * The ProcessCorrelationTracer keeps correlation data for a process job in the Context_M map
 * and restores it from that map when a traced job starts.
 *
 */
public class ProcessCorrelationTracer extends CorrelationTracer {
    /**
     * One generator is shared by all instances. It is used only when the cache has no TxnTraceId
     * yet.
     */
    private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
    private SharedCrossProcessData cache = null;
    /**
     * Holds the last GUID this instance generated. It is written only when the cache lacked
     * TxnTraceId; otherwise it keeps its previous value.
     */
    private String fTransactionIdentity;
    /**
     * Substrings tested with contains against the incoming caller node id. Index 0 and index 1 are
     * each checked in ITracer_startTrace.
     */
    private static final String excludeComponents[] = {"WebServices|Client", "Backends|"};

    public ProcessCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Builds or reuses the job's context map and puts the outgoing correlation data into it, so
     * that a later ITracer_startTrace for the same job can restore it.
     */
    public void ITracer_finishTrace(int traceIndex, InvocationData data) {
        Object processContext = data.getInvocationParameterAsObject(0);
        SharedCrossProcessData.SerializableSharedCrossProcessData correlationData = null;
        cache = getComponentTracer().getCrossProcessDataCache();
        cache = getComponentTracer().getCrossProcessDataCache();
        // A null result means no trace id exists yet for this transaction, so one is generated and
        // added as an outgoing parameter.
        String transactionId = cache.getStringParamOut("TxnTraceId");

        if (transactionId == null) {
            fTransactionIdentity = sGuidGenerator.generateKey();
            cache.addParamOut("TxnTraceId", fTransactionIdentity);
        }
        // A map already saved in the invocation data wins. The reflective job-field read runs only
        // when the data has none.
        Object ctxObj = data.get("Context_M");
        HashMap ctxMap = null;
        if (ctxObj == null) {
            ctxMap = getProcessContextMap(processContext);
        } else {
            ctxMap = (HashMap) ctxObj;
        }

        // The reflective read returns null when its lookup fails. A fresh empty map then still
        // carries CorID through the invocation data, but nothing is written back into the job.
        if (ctxMap == null)
            ctxMap = new HashMap();

        CorrelationId correlationId = new CorrelationId();
        SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
        // The call is marked non-blocking before the outgoing instance is taken, so the snapshot
        // is taken after the mark.
        cache.markNextCrossProcessCallAsNonBlocking();
        correlationData = cache.getOutgoingSerializableInstance();
        // When no outgoing instance is available, the map is stored without CorID, and
        // ITracer_startTrace then skips the sync.
        if (correlationData != null) {
            ctxMap.put("CorID", correlationData);
        }
        data.put("Context_M", ctxMap);
    }

    /**
     * Reads the job's map field through the reflective field cached in TibcoReflectionCache. Any
     * exception, including a cast failure, is logged and yields null.
     */
    private HashMap getProcessContextMap (Object context) {
        HashMap ctxMap = null;
        try {
            ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(context).get(context);
        } catch (Exception e) {
            fLogger.error("Exception in getProcessContextMap :" + e.toString());
        }
        return ctxMap;
    }

    /**
     * Reflective write counterpart of getProcessContextMap. Errors are logged, not thrown.
     */
    private void setProcessContextMap (Object context, HashMap ctxMap) {
        try {
            TibcoReflectionCache.getF_Job_M(context).set(context, ctxMap);
        } catch (Exception e) {
            fLogger.error("Exception in setProcessContextMap :" + e.toString());
        }
    }

    /**
     * Restores correlation for a starting job from the CorID entry of its context map. A map
     * without CorID leaves the cache unchanged.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        try {
            boolean isDebugEnabled = fLogger.isDebugEnabled();
            SharedCrossProcessData.SerializableSharedCrossProcessData correlationData = null;
            Object processContext = data.getInvocationParameterAsObject(0);

            Object ctxObj = data.get("Context_M");
            HashMap ctxMap = null;
            if (ctxObj == null) {
                ctxMap = getProcessContextMap(processContext);
            } else {
                ctxMap = (HashMap) ctxObj;
            }
            if (ctxMap == null)
                ctxMap = new HashMap();
            if (ctxMap.containsKey("CorID")) {
                correlationData = (SharedCrossProcessData.SerializableSharedCrossProcessData) ctxMap.get("CorID");

                if (isDebugEnabled)
                    fLogger.debug("ProcessCorrelationTracer Correlation ID :" + correlationData);
                CorrelationId correlationId = new CorrelationId();
                // Uses the static cache accessor of ComponentTracer, while ITracer_finishTrace
                // uses this tracer's component tracer.
                SharedCrossProcessData cache = ComponentTracer.staticGetCrossProcessDataCache();
                cache.syncCache(correlationData);
                if (isDebugEnabled)
                    fLogger.debug("ProcessCorrelationTracer NBThreadTxn = " + cache.getStringParamIn("NBThreadTxn"));
                // Clear the calling node when the caller is a web service client or a backend
                if (ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId().contains(excludeComponents[0]) || ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId().contains(excludeComponents[1])) {
                    // For example, a caller id containing "Backends|" is replaced with an empty
                    // string. An id containing neither substring is kept.
                    ComponentTracer.staticGetCrossProcessDataCache().setIncomingCalledByNodeId("");
                }


            }
        } catch (Throwable t) {
            // Any failure, such as a CorID value of another type, is printed to stderr and not
            // rethrown, so the traced job continues.
            t.printStackTrace(System.err);
        }
    }
}
