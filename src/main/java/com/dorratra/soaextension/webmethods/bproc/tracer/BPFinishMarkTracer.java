/*
 * Flags the current business process as complete in BPCache each time the probed method is
 * entered, and records nothing when it exits. The agent kept at construction is used only to
 * report an exception from that cache call through WMUtils.handleError.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class BPFinishMarkTracer extends ASingleInstanceTracerFactory {
	
	
	private static final String kProbeMethod_finishProcess = "finishProcess";
	
	/**
	 * Kept only so startTrace can pass the agent to WMUtils.handleError.
	 */
	private IAgent fAgent;
	
	public BPFinishMarkTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;			
	}

	@Override
	public void ITracer_startTrace(int index, InvocationData data) {
			String strProbeMethodName = null;
		
		try
		{
			 /* Marks the current business process as completed in the cache */
			 BPCache.setProcessComplete(true);
		}catch(Exception e){
			// The exception is reported and then swallowed, so it never leaves startTrace.
			WMUtils.handleError(fAgent, "ERROR_IN_FINISHMARKTRACER", e);
		}
	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData data) {
	}
	
	public boolean ITracerFactory_isShutoff() {
		// Always reports the factory as active.
		return false;
	}
	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	  {
	    return ReentrancyLevel.kNone;
	  }

}
