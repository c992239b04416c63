package com.dorratra.powerpack.alsb.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Blame point tracer for the proxy request. It adds the proxy service name, read under the
 * ProxyKey entry, to the trace parameters.
 */
public class OsbRequestBlamepointtracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	
	/**
	 * Default constructor. Sets it up for tracing.
	 * 
	 * @param agent the IAgent instance that this tracer is tracing for
	 * @param parameters the parameters given to the tracer
	 * @param probe the identifying information for the probe
	 * @param sampleTracedObject a sample of the traced object
	 */
	public OsbRequestBlamepointtracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
		
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {		
        try {
        	
        	ALSBUtils.getLogger().debug("OsbRequestBlamepointtracer::startTrace");
        	
        	//Get the proxy service name
        	String proxyname = (String)data.get("com.dorratra.powerpack.alsb.ProxyKey");
        	if(ALSBUtils.getLogger().isDebugEnabled()) {
        		ALSBUtils.getLogger().debug("OsbRequestBlamepointtracer proxyname: " + proxyname);
        	}
        	// The callback is set only when none is set yet. An earlier tracer's callback on the
        	// same invocation is kept, and this class's addParameters is not called.
        	if(!data.isParameterCallbackInitialized())
   			{
	   			 data.setParameterCallback(this);
			}
        	   
			// The callback must be registered before the blame point trace starts.
			super.doStartBlamePointTrace(tracerIndex, data);
    	} catch (Throwable t) {
    		ALSBUtils.handleError(getAgent(), "ERROR_IN_PROXY_TRACER", t);
    		ALSBUtils.getLogger().debug(t);
    	}
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		   // Add the proxy service name.
		    String proxyname = (String)data.get("com.dorratra.powerpack.alsb.ProxyKey");
			// A missing or empty name adds no parameter.
			if(proxyname != null && proxyname.length() >0)
			{
				parameters.put("proxyservice", proxyname);
			}
			if(ALSBUtils.getLogger().isDebugEnabled()) {
	    		ALSBUtils.getLogger().debug("OsbRequestBlamepointtracer Callback_addParameters: " + proxyname);
	    	}
		}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {		
        try {
        	
        	ALSBUtils.getLogger().debug("OsbRequestBlamepointtracer::finishTrace");
			super.ITracer_finishTrace(tracerIndex, data);
    	} catch (Throwable t) {
    		ALSBUtils.handleError(getAgent(), "ERROR_IN_PROXY_TRACER", t);
    		ALSBUtils.getLogger().debug(t);
    	}
	}
	
}
