/*
 * Wraps the blame point tracer so that the superclass runs only for calls whose SOAP request has
 * at least one body entry. startTrace reads soapRequestData from the first invocation parameter
 * and stores the result as a Boolean endpoint-valid flag in the invocation data. It also adds
 * namespace and operation name as extra parameters and registers itself as the parameter callback.
 * finishTrace reads the same flag to decide whether to call the superclass finish, and other
 * tracers sharing the invocation data, such as the SOAP error reporting tracer, read it too.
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
import java.util.Vector;

public class WebServices65SoapBlameTracer extends BlamePointTracer 
				implements IInvocationDataParameterCallback {

	
   public WebServices65SoapBlameTracer(IAgent agent, AttributeListing props,
            ProbeIdentification info, Object invocationTarget) {
        super(agent, props, info, invocationTarget);
    }

   public void ITracer_startTrace(int tracerIndex, InvocationData data)
   {
	   if(data!=null)
	   {
	   WMUtils.getLogger().debug("WebServicesSoapBlameTracer::startTrace()");
	   
	   try
		{
		   	Object idataObj = data.getInvocationParameterAsObject(0);
		   	Object soapReq = null;
		   	Object[] objArr = new Object[2];
			objArr[0] = idataObj;
			objArr[1] = "soapRequestData";
		   
			soapReq = WMUtils.invokeGetOnValuesEmulator(objArr);
	
			
			Iterator bodyElems = null;

			// A null vector leaves the iterator null, which is treated like an empty body and sets
			// the flag to false.
			java.util.Vector entries = (Vector)WMUtils.invokeMethodOnObject(soapReq, "getBodyEntries");
			if(entries!=null)
				bodyElems = entries.iterator();
				
        	if(bodyElems!=null && bodyElems.hasNext())
        	{
	        	WMUtils.getLogger().debug("WebServicesSoapBlameTracer::endpoint valid");
	        	// The flag is written as true or false on every path that reaches this point, so
	        	// later readers of the same invocation data see a definite value.
	        	data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid",true);
	        }	
	        else 
	        {
	        	data.put("com.dorratra.soa.webmethod.wsendpoint.isvalid", false);
	        }	
		
        	// Both values come from keys in the invocation data that are set outside this class,
        	// and null or empty values are skipped.
        	String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");	
        	String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");

        	if(nameSpace!=null && nameSpace.length()>0)
        		this.getComponentTracer().addExtraParameter("namespace", nameSpace);
        	
        	if(operationName!=null && operationName.length()>0)
        		this.getComponentTracer().addExtraParameter("operationname", operationName);
        	
        	// This tracer is registered only if no callback is set yet, so an existing callback is
        	// kept.
        	if(!data.isParameterCallbackInitialized()) {
	            data.setParameterCallback(this);
        	}
			
        	
    		boolean isvalid = false;
			Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
			if(endpt!=null)
			{
				isvalid = ((Boolean)endpt).booleanValue();
			}
			// The superclass start runs only for a valid endpoint; otherwise it never sees this
			// call.
			if(isvalid)
			{
        	super.ITracer_startTrace(tracerIndex, data);
			}
		}
      catch (Exception e) {
    	  WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
       }
   }
   }
   
   public void ITracer_finishTrace(int tracerIndex, InvocationData data)
   {
	   if(data!=null)
	   {
	   WMUtils.getLogger().debug("WebServicesSoapBlameTracer::finishTrace()");

	   
	   try
		{
			boolean isvalid = false;
			// A missing flag counts as false, for example when startTrace failed before storing
			// it, and then the superclass finish is skipped.
			Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
			if(endpt!=null)
			{
				isvalid = ((Boolean)endpt).booleanValue();
			}
			if(isvalid)
			{
				super.ITracer_finishTrace(tracerIndex, data);
			}
		}
      catch (Exception e) {
    	  WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
		  WMUtils.getLogger().debug("Error in WSSoapNameFormatter::"+e.getMessage());
       }
	   }
   }
   
   /**
    * Adds to the given map the same non-empty namespace and operation name entries that startTrace
    * adds as extra parameters.
    */
   public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) 
   {
	   String nameSpace = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");	
   	   String operationName = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");

		if(nameSpace!=null && nameSpace.length()>0) {
		    parameters.put("namespace", nameSpace);
		}
		
		if(operationName!=null && operationName.length()>0) {
			parameters.put("operationname",operationName);
		}		
	   
   }
   
}
