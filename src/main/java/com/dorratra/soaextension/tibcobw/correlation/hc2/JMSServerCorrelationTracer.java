/*
 * Adopts a correlation id carried on an incoming JMS message when the traced call starts. The
 * message is the call's second argument and is read through a reflected getObjectProperty lookup,
 * first under "CorID" and then under "CorIDForSOAPInvocation". A found id is installed by
 * constructing CorrelationId with the flag set to true; otherwise a plain CorrelationId is
 * constructed. With MBBS enabled, the front end entry is moved from the previous correlation id to
 * the resulting one. Nothing runs when JMS correlation reading is disabled.
 */
package com.dorratra.soaextension.tibcobw.correlation.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reads the correlation id from a property of an incoming JMS message and
 * sets it as the inter process correlation id.
 */
public class JMSServerCorrelationTracer extends CorrelationTracer {

    public JMSServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
        // Checked before any reflection, so a disabled setting skips all message access.
        if (!TibcoBWUtils.correlationJMSReadEnabled()) {
            return;
        }

        boolean debug = fLogger.isDebugEnabled();
        try {
            // the second parameter is the JMS message
            Object currentMessageObject = invocationdata.getInvocationParameterAsObject(1);

            // process the JMSMessage
            String CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject,
                    new Class[] { String.class }, new Object[] { "CorID" });

            // The second property name is tried only when the first gives null or an empty string.
            // A property value that is not a String makes the cast throw, and the catch below logs
            // it without any CorrelationId being constructed.
            if (CorIDAsString == null || CorIDAsString.equals("")) {
                CorIDAsString = (String) TibcoReflectionCache.getM_getObjectProperty(currentMessageObject,
                        new Class[] { String.class }, new Object[] { "CorIDForSOAPInvocation" });
            }

            // use the correlation id carried by the message when there is one
            if (CorIDAsString != null && !CorIDAsString.equals("")) {
                // The current id is read before the new CorrelationId is constructed so that the
                // MBBS step knows which front end entry to move.
                String prevCorID = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                new CorrelationId(CorIDAsString, true);
                SharedCrossProcessData cache = this.getComponentTracer().getCrossProcessDataCache();
                if (debug) {
                    fLogger.debug("JMSServerCorrelationTracer NBThreadTxn = " + cache.getStringParamIn("NBThreadTxn"));
                }

                // MBBS: move the front end entry from the previous correlation id to the new one
                if (TibcoBWUtils.isMBBSEnabled()) {
                    String newCorID = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
                }
            } else {
                if (debug) {
                    fLogger.debug("JMSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");
                }
                new CorrelationId();
            }

        } catch (Throwable t) {
            fLogger.error("JMSServerCorrelationTracer ITracer_startTrace exception " + TibcoBWUtils.dumpStackTrace(t));
        }
    }
}
