/*
 * Marks the response path of a proxy service as a blame point and attaches the proxy name and
 * caller transaction id to its trace parameters. On start it registers itself as the parameter
 * callback unless one is already set, then starts the blame point trace. The callback later reads
 * ProxyServiceKey from the invocation data and BS_TxnTraceId from the outgoing cross-process data,
 * which BSReturnTracer's generateTrace adds when it sends a business service trace. Errors in
 * either hook are caught and reported under ERROR_IN_PROXY_TRACER.
 */
package com.dorratra.powerpack.alsb.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class OsbResponseBlamepointtracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	
	/**
	 * Default constructor. Sets it up for tracing.
	 * 
	 * @param agent the IAgent instance that this tracer is tracing for
	 * @param parameters the parameters given to the tracer
	 * @param probe the identifying information for the probe
	 * @param sampleTracedObject a sample of the traced object
	 */
	public OsbResponseBlamepointtracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
		
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {		
        try {
        	
        	ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer::startTrace");
        	
        	//Get the proxy service name
        	String proxyname = (String)data.get("com.dorratra.powerpack.alsb.ProxyServiceKey");
        	// The name is read here only for the debug log; the callback reads the same key again
        	// when parameters are gathered.
        	if(ALSBUtils.getLogger().isDebugEnabled()) {
        		ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer proxyname: " + proxyname);
        	}
        	// Only the first tracer to register becomes the callback, so if another tracer already
        	// set one, this class's parameters are not added.
        	if(!data.isParameterCallbackInitialized())
   			{
	   			 data.setParameterCallback(this);
			}
        	   
			super.doStartBlamePointTrace(tracerIndex, data);
    	} catch (Throwable t) {
    		ALSBUtils.handleError(getAgent(), "ERROR_IN_PROXY_TRACER", t);
    		ALSBUtils.getLogger().debug(t);
    	}
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		   // Add the proxy service name.
		    String proxyname = (String)data.get("com.dorratra.powerpack.alsb.ProxyServiceKey");
			// A missing or empty name adds no proxyservice entry.
			if(proxyname != null && proxyname.length() >0)
			{
				parameters.put("proxyservice", proxyname);
			}
			if(ALSBUtils.getLogger().isDebugEnabled()) {
	    		ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer Callback_addParameters: " + proxyname);
	    	}
			SharedCrossProcessData cache = ComponentTracer.staticGetCrossProcessDataCache();
			// Without a prior business service trace setting BS_TxnTraceId, no CallerTxnTraceId is
			// added.
			if(cache.getStringParamOut("BS_TxnTraceId") != null) {
		         parameters.put("CallerTxnTraceId", cache.getStringParamOut("BS_TxnTraceId"));
		 	}
		}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {		
        try {
        	
        	ALSBUtils.getLogger().debug("OsbResponseBlamepointtracer::finishTrace");
			// Finishing is left to the blame point tracer; the catch keeps tracer errors from
			// reaching the traced call.
			super.ITracer_finishTrace(tracerIndex, data);
    	} catch (Throwable t) {
    		ALSBUtils.handleError(getAgent(), "ERROR_IN_PROXY_TRACER", t);
    		ALSBUtils.getLogger().debug(t);
    	}
	}
	
}
