/*
 * Adapts the inherited client fault tracer's start for webMethods 8.x by reading wsdOperationName
 * reflectively from the first invocation parameter. It takes the wsd name from
 * WMUtils.getWsdNameForVersion8x and hands both to processWsName with an empty web service name.
 * finishTrace is inherited unchanged.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class WebServices80ClientFaultTracer extends WebServicesClientFaultTracer {

	
	public WebServices80ClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}	
	
	
    public void ITracer_startTrace(int index, InvocationData data) {
    	
    	WMUtils.getLogger().debug("WSClientFaultTracer::startTrace()");
    	try
		{
    		// wsname stays empty; only the operation and the wsd name vary per call.
    		String wsname = "";
    		String operation = "";
    		
	  		Object idataObj = data.getInvocationParameterAsObject(0);
	  		
    		Object[] objArr = new Object[2];
    		objArr[0] = idataObj;
    		objArr[1] = "wsdOperationName";
    		
    		operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);	
    		
    		String wsdName = WMUtils.getWsdNameForVersion8x();
    		processWsName(data, wsname, operation, wsdName);
    	}
	     catch (Exception e) {
			// Failures are logged through the shared handler and swallowed, so the traced call
			// proceeds.
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
			WMUtils.getLogger().debug("Error in Fault Tracer:"+e.getMessage());
		 }

	}
	
	
}
