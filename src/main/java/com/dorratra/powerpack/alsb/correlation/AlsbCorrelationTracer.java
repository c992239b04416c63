/*
 * At the start of each traced call, marks the current thread as outbound when the class name of
 * invocation parameter 4 contains "BusinessService", and as not outbound otherwise. The flag is
 * stored in AlsbCorIDChecker so InboundTransportMessageContextTracer can read it later on the same
 * thread. Finishing a trace does nothing.
 */
package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

public class AlsbCorrelationTracer extends AWSTracer {
	
	public AlsbCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
	}

	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
		
	}

	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		Object objService = paramInvocationData.getInvocationParameterAsObject(4);
		// The flag is overwritten on every call, so each traced call replaces the value left by an
		// earlier one on this thread.
		if (objService.getClass().getName().contains("BusinessService") ) {
			AlsbCorIDChecker.setisOutBound(true);			
		}
		else {
			AlsbCorIDChecker.setisOutBound(false);
		}
		
		Object messageContext = paramInvocationData.getInvocationParameterAsObject(0);
		
		
	}

}
