/*
 * Reads correlation IDs from SOAP header entries when a probed getter returns the request data. In
 * the finish callback, the code first checks WMUtils.correlationSOAPReadEnabled() and that
 * parameter 1 equals "soapRequestData". If both hold, the return value is taken as the request
 * data, its getHeaderEntries() result is cast to Vector, and each entry is asked by reflection for
 * its "CorID" attribute. Every non-null attribute is passed to new CorrelationId(value, true), so
 * when several entries carry one, the last is handled last.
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

public class SOAPRpcRequestDataInboundTracer extends ASingleInstanceTracerFactory {

	public SOAPRpcRequestDataInboundTracer(IAgent agent, AttributeListing attributes,
			ProbeIdentification id, Object obj) {
		super(agent, attributes, id, obj);
	}

	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
	private static final String kCOR_HEADER_NS = "http://www.vendor.example/";
	
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		try{
			boolean correlationSOAPReadEnabled = WMUtils.correlationSOAPReadEnabled(); 
			if(!correlationSOAPReadEnabled){
				return;
			}

			Object objRequestMessage = data.getInvocationParameterAsObject(1);
	
			// Only calls whose parameter 1 equals "soapRequestData" are examined; any other key
			// leaves the return value alone.
			if (objRequestMessage != null	&& objRequestMessage.equals("soapRequestData")) {
				Object objSoapRequestData = data.getInvocationReturnValueAsObject();
				Method mthGetHeaderEntries = objSoapRequestData.getClass().getMethod("getHeaderEntries",null);
				Object objHeaderEntries = mthGetHeaderEntries.invoke(objSoapRequestData,null);
			
			
				if(objHeaderEntries != null){
				
					// A result that is not a Vector throws ClassCastException, which is caught
					// below; an empty Vector does nothing.
					Vector lstNodes = (Vector) objHeaderEntries;
					for (Iterator iterator = lstNodes.iterator(); iterator.hasNext();) {
						Object objHeaderElement = iterator.next();
						Method mthNodeName = objHeaderElement.getClass().getMethod("getNodeName",null);
						Object nodeName = mthNodeName.invoke(objHeaderElement,null);
						Method mthNameSpaceURI = objHeaderElement.getClass().getMethod("getNamespaceURI",null);
						Object nodeNS = mthNameSpaceURI.invoke(objHeaderElement,null);
						
						// Node name and namespace are only logged; the attribute is read from
						// every entry whatever its name.
						WMUtils.getLogger().debug("nodeName:"+nodeName);
						WMUtils.getLogger().debug("nodeNS:"+nodeNS);
							Method mthGetElement = objHeaderElement.getClass().getMethod("getAttribute",new Class[]{String.class});
							Object corId = mthGetElement.invoke(objHeaderElement,new Object[]{ "CorID"});
							
							WMUtils.getLogger().debug("corId:"+corId);
							
							if(corId != null){
								String strCorId = corId.toString();
								CorrelationId cid = new CorrelationId(strCorId, true);
							}
						
					}//for loop ends
				}//if check for Vector ends	
			}
		} catch (Exception ex) {

			WMUtils.getLogger().error(ex.getMessage());
			WMUtils.getLogger().debug(ex);
		}
	}

	/**
	 * All work happens after the call, because the header entries come from its return value.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		//Do Nothing
	}
	
	 public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
	       return ReentrancyLevel.kNone;
	}
	
	 public boolean ITracerFactory_isShutoff(){
	       return false;
	}
}
