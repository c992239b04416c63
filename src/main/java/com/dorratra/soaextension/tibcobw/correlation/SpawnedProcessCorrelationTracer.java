/*
 * Copies correlation data from a parent job into the job it spawns, once the traced call has
 * finished. The traced object is the parent job's context and the return value is the spawned one.
 * The parent's map first gets the outgoing cross-process data under "CorID", and a TxnTraceId is
 * generated first if the cache has none. That entry is then read back and copied into the spawned
 * job's map together with an "is_Spawned" marker. Both maps are read and written through a
 * reflected field from TibcoReflectionCache, a missing map is replaced by a new HashMap, and
 * errors are only logged before the base finishTrace runs.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Track spawned processes and intercore correlation info
 */
public class SpawnedProcessCorrelationTracer extends CorrelationTracer {

    /**
     * Shared by every instance of this tracer, and used only to create a transaction trace id when
     * the cache has none.
     */
    private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
    /**
     * Set in setCorInfoInParentProcess, where a local of the same name shadows it later on, so
     * only the TxnTraceId steps use this field.
     */
    private SharedCrossProcessData cache = null;
    private String fTransactionIdentity;

    public SpawnedProcessCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

    }

    /**
     * Returns null, after logging, when the reflected field holds no map, when the HashMap cast
     * fails or when the reflective access throws.
     */
    private HashMap getProcessContextMap(Object processContext) {
        HashMap ctxMap = null;
        try {
            ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
        } catch (Exception e) {
            fLogger.error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :"
                    + TibcoBWUtils.dumpStackTrace(e));
        }
        return ctxMap;
    }

    /**
     * Stores the outgoing cross-process data in the parent job's map under "CorID" so finishTrace
     * can copy it to the spawned job. The map is written back even when no data was produced, so a
     * job without a map ends up holding an empty one.
     */
    private void setCorInfoInParentProcess(Object parentContext) {
        SharedCrossProcessData.SerializableSharedCrossProcessData correlationData = null;

        // Put the transaction ID into the output of this trace.
        cache = this.getComponentTracer().getCrossProcessDataCache();
        String transactionId = cache.getStringParamOut("TxnTraceId");
        // Only a missing id is generated; an existing TxnTraceId is left alone and
        // fTransactionIdentity keeps its earlier value.
        if (transactionId == null) {
            fTransactionIdentity = sGuidGenerator.generateKey();
            cache.addParamOut("TxnTraceId", fTransactionIdentity);
        }

        HashMap ctxMap = getProcessContextMap(parentContext);
        if (ctxMap == null) {
            ctxMap = new HashMap();
        }

        // The instance is discarded, so any effect of this line comes from the constructor itself.
        new CorrelationId();

        SharedCrossProcessData cache = this.getComponentTracer().getCrossProcessDataCache();

        // mark the next cross-process call as non-blocking before taking the outgoing data
        cache.markNextCrossProcessCallAsNonBlocking();
        correlationData = cache.getOutgoingSerializableInstance();

        // A null result adds nothing, and any "CorID" value already in the map stays as it was.
        if (correlationData != null) {
            ctxMap.put("CorID", correlationData);
        }
        setProcessContextMap(parentContext, ctxMap);
    }

    private void setProcessContextMap(Object processContext, HashMap ctxMap) {
        try {
            TibcoReflectionCache.getF_Job_M(processContext).set(processContext, ctxMap);
        } catch (Exception e) {
            fLogger.debug("SpawnedProcessCorrelationTracer::Error in setProcessContextMap :" + e.toString());
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        try {
            boolean debug = fLogger.isDebugEnabled();
            HashMap parentCtxMap, spawnedCtxMap;
            SharedCrossProcessData.SerializableSharedCrossProcessData correlationData = null;

            // The parent is prepared before either map is read, so the lookup below finds the
            // entry that setCorInfoInParentProcess just stored.
            Object parentProcessContext = data.getInvocationObject();
            setCorInfoInParentProcess(parentProcessContext);

            Object spawnedProcessContext = data.getInvocationReturnValueAsObject();
            parentCtxMap = getProcessContextMap(parentProcessContext);
            spawnedCtxMap = getProcessContextMap(spawnedProcessContext);
            if (parentCtxMap == null) {
                parentCtxMap = new HashMap();
            }
            if (spawnedCtxMap == null) {
                spawnedCtxMap = new HashMap();
            }

            // copy the parent's correlation data into the spawned job
            if (parentCtxMap.containsKey("CorID")) {
                correlationData = (SharedCrossProcessData.SerializableSharedCrossProcessData) parentCtxMap
                        .get("CorID");
                if (debug) {
                    fLogger.debug("Found Correlation ID from Parent Job:" + correlationData);
                }
                if (correlationData != null) {
                    spawnedCtxMap.put("CorID", correlationData);
                }
                // Runs whenever the parent had the key, even if its value was null, so the spawned
                // job always gets a map in that case.
                setProcessContextMap(spawnedProcessContext, spawnedCtxMap);
                // Although it comes after the write, this still reaches the job, because the same
                // map object was stored by reference when the reflective set succeeded.
                spawnedCtxMap.put("is_Spawned", "true");
            } else if (debug) {
                fLogger.debug("Could not set the Correlation Id in spawned job.");
            }
            data.IParameterizedMethodTracer_setReturnValue(spawnedProcessContext);
        } catch (Throwable exception) {
            // Any Throwable is logged only at debug level, and the base finishTrace below still
            // runs.
            fLogger.debug("SpawnedProcessCorrelationTracer:ITracer_finishTrace : Error in correlation");
        }

        super.ITracer_finishTrace(tracerIndex, data);
    }

}
