/*
 * Blame point tracer for SOAP web service requests that takes part only in a call whose SOAP
 * request body holds at least one element. startTrace reads soapRequestData from the first
 * argument and stores the result of that check as the wsendpoint.isvalid flag. It passes the
 * namespace and operation name found in the invocation data to the component tracer as extra
 * parameters and registers this object as the parameter callback. The parent start and finish are
 * called only when the flag is true.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Iterator;
import java.util.Map;

public class WebServicesSoapBlameTracer extends BlamePointTracer implements IInvocationDataParameterCallback{

	public WebServicesSoapBlameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent,parameters,probe,sampleTracedObject);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		
		if(data != null){
			
			try{						
				
				Object idataObj = data.getInvocationParameterAsObject(0);

				Object[] objArr = {idataObj,"soapRequestData"};
				
				Object soapReq = WMUtils.invokeGetOnValuesEmulator(objArr);						
								
				// Body elements are examined only when a body exists, so a missing or empty body
				// marks the endpoint invalid.
				Object bodyObj = WMUtils.invokeMethodOnObject(soapReq, "getSOAPBody");
				
				Iterator bodyElems = null;

				if(bodyObj != null){					
					bodyElems = (Iterator)WMUtils.invokeMethodOnObject(bodyObj, "examineAllBodyElements");
				}
								
				if((bodyElems != null) && bodyElems.hasNext() ){
					WMUtils.getLogger().debug("WebServicesSoapBlameTracer::endpoint valid");
					data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", Boolean.valueOf(true));
				}else{
					data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", Boolean.valueOf(false));
				}
				
				String nameSpace = (String) data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
				String operationName = (String) data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
				
				// Null or empty values are skipped, so no blank namespace or operationname
				// parameter is added.
				if ((nameSpace != null) && (nameSpace.length() > 0))
					getComponentTracer().addExtraParameter("namespace", nameSpace);

				if ((operationName != null) && (operationName.length() > 0))
					getComponentTracer().addExtraParameter("operationname", operationName);

				
				// Sets this object as the callback only when none has been initialized on this
				// invocation data.
				if (!data.isParameterCallbackInitialized()) {
					data.setParameterCallback(this);
				}
				
				
				boolean isvalid = false;
				Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");					
				if(endpt != null){
					isvalid = ((Boolean) endpt).booleanValue();
				}		

				// The parent start runs only for valid endpoints, matching the same check in
				// finishTrace so start and finish stay paired.
				if(isvalid){
					super.ITracer_startTrace(tracerIndex, data);						
				}
				
			}catch(Exception e){
								
				WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
				WMUtils.getLogger().debug("Error in WSSoapNameFormatter::" + e.getMessage());	
				
			}
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{

		if(data != null){
			
			try{	
								
				boolean isvalid = false;						
				// Reads the flag stored by startTrace; if it is absent, the unboxing throws and
				// the catch block handles it without calling the parent.
				isvalid = ((Boolean) data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid")).booleanValue();							

				if(isvalid){					
					super.ITracer_finishTrace(tracerIndex, data);					
				}					

			}catch(Exception e){

				WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
				WMUtils.getLogger().debug("Error in WSSoapNameFormatter::" + e.getMessage());	

			}

		}

	}
	
	
	/**
	 * Adds namespace and operationname to the map under the same non-empty rule that startTrace
	 * uses.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	  {
	    String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
	    String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");

	    if ((nameSpace != null) && (nameSpace.length() > 0))
	      parameters.put("namespace", nameSpace);

	    if ((operationName != null) && (operationName.length() > 0))
	      parameters.put("operationname", operationName);
	  }
	
}
