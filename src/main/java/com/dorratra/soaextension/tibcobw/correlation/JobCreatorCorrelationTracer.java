/*
 * When a job is created, this tracer stores the outgoing cross-process correlation data in the
 * job's context map under "CorID", so the data travels with the job. The map is read from and
 * written back to a field of the process context through a Field cached by TibcoReflectionCache.
 * Insertion happens only once per map: if "CorID" is already present, nothing changes. When the
 * multi-boundary blame stack is enabled, it also enables the frontend for the current correlation
 * id if that id is not yet available. The parent's finish logic always runs afterwards.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class JobCreatorCorrelationTracer extends CorrelationTracer implements KConstants
{

    public JobCreatorCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @SuppressWarnings("rawtypes")
    private HashMap getProcessContextMap(Object processContext)
    {
        HashMap ctxMap = null;
        try
        {
            ctxMap = (HashMap) TibcoReflectionCache.getF_Job_M(processContext).get(processContext);
        }
        catch (Exception e)
        {
            fLogger.info("Exception in getProcessContextMap :" + e.toString());
        }
        return ctxMap;

    }

    @SuppressWarnings("rawtypes")
    private void setProcessContextMap(Object processContext, HashMap ctxMap)
    {
        try
        {
            TibcoReflectionCache.getF_Job_M(processContext).set(processContext, ctxMap);
        }
        catch (Exception e)
        {
            fLogger.info("Exception in setProcessContextMap :" + e.toString());
        }

    }

    /**
     * Calls the job's workflow getter through a cached Method with no arguments. Returns null and
     * logs an error if the call fails.
     */
    private Object getWorkFlow(Object job)
    {
        Object workflow = null;
        try
        {
            workflow = TibcoReflectionCache.getKM_Job_getWorkflow(job)
                    .invoke(job, KConstants.EMPTY_OBJECT_ARRAY);
        }
        catch (Exception e)
        {
            TibcoBWUtils.getLogger().error(
                    "JobCreatorCorrelationTracer::getWorkFlow:Could Not retrieve the workflow");
        }
        return workflow;
    }

    /**
     * Uses the same reflective pattern for the workflow's name. On failure it logs an error and
     * returns null.
     */
    private String getWorkFlowName(Object workflow)
    {
        String name = null;
        try
        {
            name = (String) TibcoReflectionCache.getM_Workflow_getName(workflow).invoke(workflow,
                    KConstants.EMPTY_OBJECT_ARRAY);
        }
        catch (Exception e)
        {
            TibcoBWUtils.getLogger().error(
                    "JobCreatorCorrelationTracer::getWorkFlowName:Could Not retrieve the workFlowName");
        }
        return name;
    }

    @SuppressWarnings("unchecked")
    public void ITracer_finishTrace(int index, InvocationData invocationdata)
    {
        Object processContext = invocationdata.getInvocationObject();
        SharedCrossProcessData.SerializableSharedCrossProcessData correlationData = null;
        boolean debug = fLogger.isDebugEnabled();

        try
        {
            HashMap ctxMap = null;
            if (processContext != null)
                ctxMap = getProcessContextMap(processContext);

            // When there is no existing map, a new empty one is used. It is attached to the job
            // only if correlation data gets stored below.
            if (ctxMap == null)
                ctxMap = new HashMap();

            // Store the correlation data in the job context map if not present yet
            if (!ctxMap.containsKey("CorID"))
            {
                CorrelationId corId = new CorrelationId();
                SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
                cache.markNextCrossProcessCallAsNonBlocking();
                // If no serializable outgoing instance is available, nothing is stored and the map
                // is not written back.
                correlationData = cache.getOutgoingSerializableInstance();
                if (correlationData != null)
                {
                    if (debug)
                        fLogger.debug("JobCreatorCorrelationTracer::ITracer_finishTrace"
                                + " Inserting Correlation Id " + correlationData);
                    ctxMap.put("CorID", correlationData);

                    if (TibcoBWUtils.isMBBSEnabled())
                    {
                        MultiBoundaryBlameStackFeature blamestackfeature = (MultiBoundaryBlameStackFeature) MultiBoundaryBlameStackFeature.instance
                                .get();

                        String corId2 = getComponentTracer().getCrossProcessDataCache()
                                .getCorrelationID();

                        // The frontend is enabled at most once per correlation id. An id the
                        // feature already reports as available is left alone.
                        if (blamestackfeature != null
                                && !blamestackfeature.isFrontendAvailable(corId2))
                        {
                            if (debug)
                            {
                                fLogger.debug("JobCreatorCorrelationTracer::" + " Adding frontend: "
                                        + blamestackfeature.getFrontendComponent() + " for id:");
                                fLogger.debug("JobCreatorCorrelationTracer::"
                                        + " Collector size: "
                                        + blamestackfeature.getCollector()
                                                .getCollector()
                                                .size());
                            }
                            blamestackfeature.enable(corId2);
                        }
                    }
                    setProcessContextMap(processContext, ctxMap);
                }
            }
        }
        catch (Throwable exception)
        {
            fLogger.error("JobCreatorCorrelationTracer" + ":ITracer_finishTrace"
                    + " : Unexpected Error." + exception.toString());
        }
        // This runs even when the block above threw, because that exception is caught first.
        super.ITracer_finishTrace(index, invocationdata);
    }
}
