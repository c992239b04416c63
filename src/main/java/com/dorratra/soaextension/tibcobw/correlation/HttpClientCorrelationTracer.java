/*
 * Before an outgoing HTTP client call, when HTTP insertion is enabled, this tracer marks the next
 * cross-process call as non-blocking and adds the outgoing correlation id to the request as a
 * "CorID" header through a cached reflective call. The parent's start logic then always runs. At
 * finish, the inherited count decrement runs only if insertion is enabled at that moment, because
 * the flag is read again rather than remembered from start.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

public class HttpClientCorrelationTracer extends ClientCorrelationTracer
{

    public HttpClientCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        try
        {
            boolean actualInsert = TibcoBWUtils.correlationHTTPInsertionEnabled();
            if (actualInsert)
            {
                // Parameter 0 of the traced call is taken to be the request object that receives
                // the header.
                Object requestObj2 = invocationData.getInvocationParameterAsObject(0);
                SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
                cache.markNextCrossProcessCallAsNonBlocking();
                // Add the correlation id as a request header via reflection
                TibcoReflectionCache.getM_addRequestHeader(
                        requestObj2,
                        new Class[]
                        { String.class, String.class },
                        new Object[]
                        { "CorID", new CorrelationId().getOutgoingCorrelationIdStrippedForHeader() });
            }
        }
        catch (Throwable t)
        {
            // Any failure, including reflection errors, is logged with its stack trace and
            // swallowed. The traced HTTP call therefore proceeds, and super.ITracer_startTrace
            // still runs.
            fLogger.error("HttpClientCorrelationTracer::ITracer_startTrace:" + TibcoBWUtils.dumpStackTrace(t));
        }

        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        boolean actualInsert = TibcoBWUtils.correlationHTTPInsertionEnabled();
        if (actualInsert)
            super.ITracer_finishTrace(index, data);
    }
}
