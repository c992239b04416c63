/*
 * Captures the portal page title when the traced call starts and leaves it in PortalInfo's
 * per-thread state, where PageTitleInsertingTracer and PortletActionOnPageTracer read it to name
 * their metrics. The start hook treats the first argument as the request, asks a
 * NewPageTitleTracer for the title, and stores the title and request only if a title comes back.
 * The finish hook does nothing, so clearing is left to PageTitleInsertingTracer.
 */
package com.dorratra.powerpack.webspherePortal;

import com.ibm.wps.engine.phases.NewPageTitleTracer;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.PPUtils;
import com.dorratra.util.properties.AttributeListing;

public class PageTitleRequestMapTracer extends ASingleInstanceTracerFactory
{

    private final boolean kDebug = false;
    /**
     * Position of the request among the traced method's arguments: 0 is the first argument.
     */
    private static final int kHttpServletRequestParameterIndex = 0;
    protected final IAgent fAgent;

    public static String getTracerName()
    {
        return "PageTitleRequestMapTracer";
    }

    public PageTitleRequestMapTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) throws
            AgentNotAvailableException
    {
        super(agent, parameters, probe, sampleTracedObject);
        fAgent = agent;
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        invocationData.storeWallClockStartTime();
        Object oHttpReq = invocationData.getInvocationParameterAsObject(kHttpServletRequestParameterIndex);
        Object invokedObject = invocationData.getInvocationObject();

        // A new title lookup is built on every call and is given the traced object's own class
        // loader.
        ClassLoader loader = invokedObject.getClass().getClassLoader();
        NewPageTitleTracer pageTitleTracer = new NewPageTitleTracer(fAgent, loader);
        String sRequest = pageTitleTracer.getPageTitle(oHttpReq);

        // On a null title nothing is stored, so the downstream tracers record no metric unless an
        // uncleared value is still held on this thread.
        if (sRequest != null)
        {
            sRequest = PPUtils.validateForMetric(sRequest);
            
            PortalInfo.setPageTitle(sRequest);
            PortalInfo.setHttpReq(oHttpReq);
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }
}
