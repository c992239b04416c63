/*
 * Times portal servlet requests as blame points, except requests whose path info is missing or
 * contains a dot and URLs that ControlUtils excludes. The start hook always stores the component
 * name at tracerIndex. It then either begins the blame point through doStartBlamePointTrace or
 * marks the call as skipped in the InvocationData. The finish hook calls the superclass finish
 * only for calls that are not marked.
 */
package com.dorratra.powerpack.portalmanagerbea.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.common.PPAbstractTracer;
import com.dorratra.powerpack.portalmanagerbea.ControlUtils;
import com.dorratra.powerpack.portals.common.hc2.StandardBlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

public class PortalBlamePointTracer extends StandardBlamePointTracer 
{
	/**
	 * start puts Boolean.TRUE under this class-specific key, and finish tests only whether the key
	 * is null.
	 */
	final static private String TRACER_SKIPPED = "com.dorratra.powerpack.portalmanagerbea.PortalBlamePointTracer.TRACER_SKIPPED";
	protected final IAgent fAgent;
	
    public PortalBlamePointTracer(IAgent agent, AttributeListing parameterAttributeListing,
            ProbeIdentification probeId, final Object parameter) 
    {
        super(agent, parameterAttributeListing, probeId, parameter);
        this.fAgent = agent;
    }
    
    public String getTracerName()
    {
    	return "PortalServletBlamePointTracer";
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) 
    {
	    String componentName = getComponentName(invocationData);
	    // The name is stored before the skip test, so it is in place on both branches. The dot
	    // test runs first, and when it is true the || short-circuits, so isUrlExcluded is not
	    // called.
	    invocationData.setComponentNameAt(componentName, tracerIndex);
	    
	    /* skip URIs containing a dot and excluded URLs */
    	if ( (doesUriContainDot(invocationData)) ||
    		 (ControlUtils.isUrlExcluded(invocationData, componentName, getTracerName())) )
		{
	    	// remember for finish trace to skip
	    	invocationData.put(TRACER_SKIPPED, Boolean.TRUE);
		} 
	    else 
		{
	        doStartBlamePointTrace(tracerIndex, invocationData);
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) 
	{
        // The absence of the flag means the blame point was started, so the superclass finish runs
        // only for calls that started.
        if (invocationData.get(TRACER_SKIPPED) == null) {
    	    invocationData.getComponentNameAt(tracerIndex);
	        super.ITracer_finishTrace(tracerIndex, invocationData);
		}
	}
	
	/**
	 * Returns true if the request path info is missing or contains a "."
	 * character, false otherwise or when there is no request.
	 */
	private boolean doesUriContainDot(InvocationData invocationData) {
		Object request = null;
		// Parameter 0 of the traced call is treated as the request. Its path info is read through
		// getSimpleResult with a null default, so an empty path info also counts as missing. For
		// example, "/home" gives false and is timed, while "/img/logo.gif" gives true and is
		// skipped.
		request = PPAbstractTracer.getParameter(invocationData, 0);
		if (request != null) {
			String pathInfo = WLPAbstractTracer.getSimpleResult(request, WLPAbstractTracer.kiMethod_getPathInfo, null, invocationData, getTracerName());
			if (pathInfo != null && pathInfo.indexOf(".") < 0) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
