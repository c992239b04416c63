/*
 * A client-side correlation tracer whose only own behavior is at trace end: it decrements the
 * correlation count through a CorrelationId and logs the resulting count when debug logging is on.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

public class ClientCorrelationTracer extends CorrelationTracer
{

    public ClientCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        CorrelationId corId = new CorrelationId();
        int correlationCount = corId.decrementCorrelationCount();
        // fLogger is checked for null before use, so finishing a trace does not depend on a logger
        // being configured.
        if ((fLogger != null) && fLogger.isDebugEnabled())
        {
            fLogger.debug("ClientCorrelationTracer" + " ITracer_finishTrace " + "correlationCount="
                    + correlationCount);
        }
    }
}
