/*
 * At the start of an incoming HTTP request, when HTTP reading is enabled, this tracer looks up the
 * "CorID" header on the request (parameter 0) by reflection and builds a CorrelationId from it.
 * With no usable header it builds a fresh CorrelationId instead. The constructed objects are
 * discarded, so their effect comes from the constructors alone. The cross-process cache is
 * consulted only to log its "NBThreadTxn" value at debug level.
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

public class HttpServerCorrelationTracer extends CorrelationTracer
{

    public HttpServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        try
        {
            boolean actualRead = TibcoBWUtils.correlationHTTPReadEnabled();
            if (actualRead)
            {
                // The debug level is read once and reused for every log call in this start.
                boolean debug = fLogger.isDebugEnabled();
                Object requestObj2 = invocationData.getInvocationParameterAsObject(0);

                // Read the correlation id header via reflection
                Object result = TibcoReflectionCache.getM_getHeader(requestObj2, new Class[]
                { String.class }, new Object[]
                { "CorID" });
                // A missing header (null) and an empty string both fall to the else branch. Any
                // other value is turned into the id through toString.
                if (result != null && !result.equals(""))
                {
                    new CorrelationId(result.toString());

                    SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
                    if (debug)
                        fLogger.debug("HttpServerCorrelationTracer NBThreadTxn = "
                                + cache.getStringParamIn("NBThreadTxn"));
                }
                else
                {
                    if (debug)
                        fLogger.debug("HttpServerCorrelationTracer" + " ITracer_startTrace "
                                + "no header");
                    CorrelationId corIdTmp = new CorrelationId();
                    if (debug)
                        fLogger.debug("HttpServerCorrelationTracer Correlation ID is: "
                                + corIdTmp.getOutgoingCorrelationIdStrippedForHeader());
                }
            }
        }
        catch (Throwable t)
        {
            // All failures are swallowed and logged without the exception text, so correlation
            // handling never interrupts the request.
            fLogger.error("HttpServerCorrelationTracer" + " ITracer_startTrace " + "exception ");
        }

    }

}
