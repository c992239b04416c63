/*
 * Reads a correlation ID from SOAP header entries at the start of a probed web-service handler.
 * The start callback first checks a Boolean argument whose position depends on the probed class:
 * parameter 8 for HTTPWebServicesHandler, parameter 1 for WebServicesProcessImpl. It then checks
 * WMUtils.correlationSOAPReadEnabled(). If both are true, it gets "soapRequestData" from parameter
 * 0 by reflection, reads its header entries and passes the first non-null "CorID" attribute to new
 * CorrelationId(value, true). The finish callback does nothing.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

public class SoapRequestDataInboundTracer extends ASingleInstanceTracerFactory {

	public SoapRequestDataInboundTracer(IAgent agent, AttributeListing attributes,
			ProbeIdentification id, Object obj) {
		super(agent, attributes, id, obj);
	}

	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
	private static final String kCOR_HEADER_NS = "http://www.vendor.example/";
	
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		WMUtils.getLogger().debug("START:SoapRequestDataTracer.ITracer_startTrace()");
		try{
			
			boolean isSoapListener= false;
			
			// Class names are compared ignoring case; for any other probed class isSoapListener
			// stays false and the method returns.
			if(data.getProbeInformation().getProbeIdentification().getProbeClassName().equalsIgnoreCase("com.wm.app.b2b.server.HTTPWebServicesHandler")){
				// Unboxing a null Boolean throws NullPointerException, which the catch below logs,
				// and no ID is read.
				isSoapListener = (Boolean)data.getInvocationParameterAsObject(8);
			}else if (data.getProbeInformation().getProbeIdentification().getProbeClassName().equalsIgnoreCase("com.wm.app.b2b.server.WebServicesProcessImpl")){
				isSoapListener = (Boolean)data.getInvocationParameterAsObject(1);
			}
			
			if(!isSoapListener){
				return;
			}
			
			// The listener check runs first, so the feature flag is read only for listener calls.
			boolean correlationSOAPReadEnabled = WMUtils.correlationSOAPReadEnabled(); 
			if(!correlationSOAPReadEnabled){
				return;
			}
			
			Object objValues = data.getInvocationParameterAsObject(0);
	
				//Do a Get operation on the SoapRequestData Key from IData
				Method mthGet = objValues.getClass().getMethod("get",new Class[]{String.class});
				// Parameter 0 must have a public get(String); a null value under "soapRequestData"
				// makes the getClass call below throw, and the catch handles it.
				Object objSoapRequestData = mthGet.invoke(objValues,new Object[]{"soapRequestData"});	
				
				
			
				
				//Do a getHeaderEntries on SoapRequestData variable
				Method mthGetHeaderEntries = objSoapRequestData.getClass().getMethod("getHeaderEntries",null);
				Object objHeaderEntries = mthGetHeaderEntries.invoke(objSoapRequestData,null);
			
			
				if(objHeaderEntries != null){
				
					// A result that is not a Vector throws ClassCastException; a null or empty
					// result reads nothing.
					Vector lstNodes = (Vector) objHeaderEntries;
					for (Iterator iterator = lstNodes.iterator(); iterator.hasNext();) {
						Object objHeaderElement = iterator.next();
						
						Method mthGetElement = objHeaderElement.getClass().getMethod("getAttribute",new Class[]{String.class});
						Object corId = mthGetElement.invoke(objHeaderElement,new Object[]{ "CorID"});
						WMUtils.getLogger().debug("corId:"+corId);
						if(corId != null){
							String strCorId = corId.toString();
							CorrelationId cid = new CorrelationId(strCorId, true);
							// Only the first header carrying a correlation ID is used
							break;
						}
					}//for loop ends
				}//if check for Vector ends	
			
		 } catch (Exception ex) {

			WMUtils.getLogger().error(ex.getMessage());
			WMUtils.getLogger().debug(ex);
		}
		
		// The early returns above skip this END message, but it is still logged after a caught
		// exception.
		WMUtils.getLogger().debug("END:SoapRequestDataTracer.ITracer_startTrace()");
		
	}
	
	 public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
	       return ReentrancyLevel.kNone;
	}
	
	 public boolean ITracerFactory_isShutoff(){
	       return false;
	}
}
