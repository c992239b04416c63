/*
 * Wraps the portal request in a blame-point trace, but skips requests whose path info is missing
 * or contains a dot, and URLs that ControlUtils excludes. Start always sets the component name.
 * When start skips, it puts TRACER_SKIPPED into the InvocationData, so that finish, which receives
 * the same InvocationData, does not close a trace that was never opened.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.common.PPAbstractTracer;
import com.dorratra.powerpack.portals.common.StandardBlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blame point tracer for the Portal Servlet method that processes the request.
 */
public class PortalBlamePointTracer extends StandardBlamePointTracer
{
	//used as a flag when the tracer is skipped
	private static final String TRACER_SKIPPED = "com.dorratra.powerpack.portalmanagerbea.PortalBlamePointTracer.TRACER_SKIPPED";
	
	protected final IAgent fAgent;

    /**
     Constructor

     @param agent The agent.
     @param tracerFactoryParams The properties for the tracer factory.
     @param probeIdentification the id of the probe that instrumented the method
     @param tracerFactoryData the additional metadata specified in the trace spec.
     */
    public PortalBlamePointTracer(final IAgent agent,
                                  final AttributeListing tracerFactoryParams,
                                  final ProbeIdentification probeIdentification,
                                  final Object tracerFactoryData)
    {
        super(agent, tracerFactoryParams, probeIdentification, tracerFactoryData);
        fAgent = agent;
    }

    public String getTracerName()
    {
    	// This name, not the class name, is what ControlUtils.isUrlExcluded and getSimpleResult
    	// receive for their checks and messages.
    	return "PortalServletBlamePointTracer";
    }    
    
    @Override
    public void ITracer_startTrace(int fTracerIndex, InvocationData invocationData) 
    {
    	// The component name is stored before the skip check, so it is set for skipped requests
    	// too, and finish reads it back by the same tracer index.
    	String componentName = getComponentName( invocationData );
 
    	//Sets the component name for the trace
    	invocationData.setComponentNameAt(componentName, fTracerIndex);
    	
    	// Avoid tracing static requests and excluded URLs
    	if ( true != doesUriContainDot ( invocationData ) && 
    			false == ControlUtils.isUrlExcluded ( invocationData, componentName, getTracerName() )
    	) 
    	{
        	// Reached only when both checks pass; because && short-circuits, a path containing a
        	// dot never reaches isUrlExcluded.
        	doStartBlamePointTrace (fTracerIndex, invocationData, componentName);
    	}
    	else {
        	//Mark the tracer as skipped so that the finish is skipped as well
        	invocationData.put( TRACER_SKIPPED, Boolean.TRUE );
        }
    	
   }

    @Override
    public void ITracer_finishTrace(int fTracerIndex, InvocationData invocationData) 
    {
    	//Only finish traces that were started
    	if ( null == invocationData.get( TRACER_SKIPPED ) )
    	{
    		// Reads back the name that startTrace stored at this same index.
    		String componentName = invocationData.getComponentNameAt(fTracerIndex);
    		doFinishBlamePointTrace (fTracerIndex, invocationData, componentName);
    	}

   }
    
    /**
     * Returns true (skip) when the request's path info is null or contains a dot anywhere, e.g.
     * "/images/logo.gif". Returns false for "/portal/home", and also when parameter 0 is null, so
     * a missing request is still traced.
     */
    private boolean doesUriContainDot ( final InvocationData invocationData ) {
    	Object request = null;
   			request = PPAbstractTracer.getParameter(invocationData, 0); // === req
    	if (request != null)
    	{
    		// The null default means a failed read yields null, which the check below treats as a
    		// reason to skip.
    		String _pathInfo = WLPAbstractTracer.getSimpleResult(request, 18, null, invocationData, getTracerName());

          	//Avoid tracing static GET requests by checking for an extension
          	if ( null == _pathInfo || 0 <= _pathInfo.indexOf(".") )
          	{
          		return true;
          	}
    	} 
    	
    	return false;
    }
}
