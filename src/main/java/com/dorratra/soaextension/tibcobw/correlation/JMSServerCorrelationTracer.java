/*
 * When a JMS message is received and JMS reading is enabled, this tracer reads the correlation id
 * from the message's "CorID" property, falling back to "CorIDForSOAPInvocation", and builds a
 * CorrelationId from it. Without either property it builds a fresh one. When the multi-boundary
 * blame stack is enabled, the feature is told which correlation id the cross-process cache held
 * before and after the incoming id was applied. Errors are logged and swallowed.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;

public class JMSServerCorrelationTracer extends CorrelationTracer
{

    public JMSServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        boolean actualRead = TibcoBWUtils.correlationJMSReadEnabled();

        if (actualRead == false)
            return;

        boolean debug = fLogger.isDebugEnabled();

        try
        {

            // Parameter 1 of the traced call is the message. The property getter is reached
            // through TibcoReflectionCache.
            Object currentMessageObject = data.getInvocationParameterAsObject(1);

            // A non-String property value makes this cast throw. That lands in the catch below,
            // and no CorrelationId is built.
            String CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject, new Class[]
            { String.class }, new Object[]
            { "CorID" });
            if (CorIDAsString == null || CorIDAsString.equals(""))
            {
                CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject,
                        new Class[]
                        { String.class }, new Object[]
                        { "CorIDForSOAPInvocation" });
            }

            if (CorIDAsString != null && !CorIDAsString.equals(""))
            {
                // This is read before the new CorrelationId is constructed, so the blame stack can
                // map the old id to the one the constructor installs.
                String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();

                // The object is discarded, so its effect comes from the constructor. Its second
                // argument is passed as true only on this path.
                new CorrelationId(CorIDAsString, true);
                SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
                if (debug)
                    fLogger.debug("JMSServerCorrelationTracer NBThreadTxn = "
                            + cache.getStringParamIn("NBThreadTxn"));

                if (TibcoBWUtils.isMBBSEnabled())
                {
                    String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    MultiBoundaryBlameStackFeature blameStackFeature = (MultiBoundaryBlameStackFeature) MultiBoundaryBlameStackFeature.instance
                            .get();
                    blameStackFeature.updateCorrelationInfo(prevCorID, newCorID);
                }
            }
            else
            {
                // no correlation id in the message
                if (debug)
                    fLogger.debug("JMSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");

                new CorrelationId();
            }
        }
        catch (Throwable t)
        {
            fLogger.error("JMSServerCorrelationTracer ITracer_startTrace exception "
                    + TibcoBWUtils.dumpStackTrace(t));
        }
    }
}
