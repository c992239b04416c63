/*
 * Before a JMS send, when JMS insertion is enabled, this tracer marks the next cross-process call
 * as non-blocking and writes the outgoing correlation id into the message as the string property
 * "CorID". The message is taken from parameter 1, and the setter is found by reflection on its
 * runtime class. At finish, the inherited count decrement runs only while JMS insertion is
 * enabled.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class JMSClientCorrelationTracer extends ClientCorrelationTracer
{

    public JMSClientCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {

        try
        {
            boolean actualInsert = TibcoBWUtils.correlationJMSInsertionEnabled();
            if (actualInsert)
            {

                Object currentMessageObject = data.getInvocationParameterAsObject(1);
                // A null message skips all work, including marking the call non-blocking.
                if (currentMessageObject != null)
                {
                    SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
                    cache.markNextCrossProcessCallAsNonBlocking();
                    String correlationString = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
                    if (correlationString != null)
                    {
                        // Store the correlation id as a string property of the message
                        Method M_setObjectProperty = currentMessageObject.getClass().getMethod("setStringProperty",
                                new Class[]
                                { String.class, String.class });
                        M_setObjectProperty.setAccessible(true);
                        M_setObjectProperty.invoke(currentMessageObject, new Object[]
                        { "CorID", correlationString });
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure is logged with its stack trace and swallowed, so the send itself
            // proceeds.
            fLogger.error("JMSClientCorrelationTracer ITracer_startTrace exception "
                    + TibcoBWUtils.dumpStackTrace(t));
        }
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        boolean actualInsert = TibcoBWUtils.correlationJMSInsertionEnabled();
        if (actualInsert)
            super.ITracer_finishTrace(index, data);
    }
}
