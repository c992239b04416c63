/*
 * Records which remote portlet and producer a markup call targets, so that a name formatter can
 * later build metric names from them. On start, ITracer_startTrace takes the portlet handle from
 * parameter 0. It takes a producer-info object from parameter 8, or from parameter 9 when the
 * object at 8 is not of class com.bea.wsrp.config.ProducerInfo. It reads the producer URL and
 * handle out of that object and hands all three values to RemotePortletInfo.setRemotePortletInfo,
 * where ProxyNameFormatter reads them back through RemotePortletInfo's getters. Finish does
 * nothing, and the factory methods report no reentrancy and no shutoff.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class MarkupServiceHelperTracer extends WLPAbstractTracer
{
    public static final String kstTracerName = "MarkupServiceHelperTracer";

    @Override
    public String getTracerName()
    {
        return kstTracerName;
    }

    public MarkupServiceHelperTracer(
            IAgent agent,
            AttributeListing attributes,
            ProbeIdentification probeIdentification,
            Object tracerInfo)
            throws AgentNotAvailableException
    {
        super(agent, attributes, probeIdentification, tracerInfo);
    }

    // -------------------------------------------------------------------------
    // ITracerFactory METHODS
    // -------------------------------------------------------------------------

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    // -------------------------------------------------------------------------
    // general helper methods
    // -------------------------------------------------------------------------

    protected String getProducerUrl(Object producerInfo,
                                    InvocationData invocationData)
    {
        // Reads result 0 of producerInfo through getObjectResult and casts it to String, so a
        // non-String result would throw ClassCastException here, while null passes through.
        String result = (String)getObjectResult(
                producerInfo, invocationData, 0);
        return result;
    }

    protected String getProducerHandle(Object producerInfo,
                                       InvocationData invocationData)
    {
        // Same lookup as getProducerUrl, but with result index 1.
        String result = (String)getObjectResult(
                producerInfo, invocationData, 1);
        return result;
    }

    // -------------------------------------------------------------------------
    // ITracer METHODS
    // -------------------------------------------------------------------------

    public void ITracer_startTrace(int fTracerIndex,
                                   InvocationData invocationData)
    {
        String portletHandle = null;

        portletHandle = (String)getParameter(
                invocationData, 0); // === portletHandle
        // A missing handle is only logged; the method carries on and stores null as the portlet
        // handle.
        if (portletHandle == null)
        {
            getModuleFeedback().error(
                    "Error: " + getTracerName() + ": portletHandle is null");
        }

        Object producerInfo = getParameter(
                invocationData, 8);
        if (producerInfo == null)
        {
            getModuleFeedback().error(
                    "Error: " + getTracerName() + ": producerInfo is null");
        }
        else 
            if (!producerInfo.getClass ().getName ().equals ("com.bea.wsrp.config.ProducerInfo"))
            {
            // the producer info sits one position later in this variant
            producerInfo = getParameter(
                    invocationData, 9);
            // This is also only logged, so producerInfo may still be null when it reaches the two
            // getters below.
            if (producerInfo == null)
            {
                getModuleFeedback().error(
                        "Error: " + getTracerName() + ": producerInfo is null");
            }
        }
        String producerUrl = null;
        String producerHandle = null;

        // Both reads use whichever producerInfo was chosen above, from parameter 8 or parameter 9.
        producerUrl = getProducerUrl(producerInfo, invocationData);
        producerHandle = getProducerHandle(producerInfo, invocationData);

        // The values are stored even when some of them are null; ProxyNameFormatter turns a null
        // it reads back into "Unknown".
        RemotePortletInfo.setRemotePortletInfo(portletHandle, 
        	producerUrl, producerHandle);
    }

    public void ITracer_finishTrace(int fTracerIndex,
                                    InvocationData invocationData)
    {
        // do nothing
    }
}
