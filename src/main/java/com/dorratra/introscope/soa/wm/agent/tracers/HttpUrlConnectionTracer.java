/*
 * Adds a "CorID" request property to URL connections opened for services that pass the service
 * filter. The start callback derives a service name from the URL parameter, and if ServiceFilter
 * rejects that name it marks the invocation data with "is-excluded-service" = "Y". The finish
 * callback checks that mark. Otherwise it takes the returned connection object and calls its
 * setRequestProperty(String, String) by reflection with the current outgoing correlation ID. Both
 * callbacks depend on running in start-then-finish order on the same InvocationData.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.net.URL;

public class HttpUrlConnectionTracer extends ASingleInstanceTracerFactory {

	public HttpUrlConnectionTracer(IAgent agent, AttributeListing attributes,
			ProbeIdentification id, Object obj) {
		super(agent, attributes, id, obj);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		try{
			
			//Skip correlation ID insertion for services marked as excluded in startTrace.
			Object objIsExcludedService = data.get("is-excluded-service");
			// equals("Y") matches because startTrace stores the String "Y"; a missing key leaves
			// the value null, and insertion goes ahead.
			if (objIsExcludedService != null && objIsExcludedService.equals("Y")) {
				data.get("excluded-service-name");
				return;
			}
			// A null return value makes getClass throw; the catch logs it and no property is set.
			Object objUrlConnection = data.getInvocationReturnValueAsObject();
			Method mthSetReqProps = objUrlConnection.getClass().getMethod(
					"setRequestProperty", new Class[] { String.class, String.class });
			
			WMUtils.getLogger().debug("START:HttpUrlConnectionTracer.threadID:"+ Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]CorId:"+ this.getComponentTracer().getCrossProcessDataCache().getCorrelationID() );
			
			// Fetch the Correlation ID
			String strCorrelationId = (new CorrelationId())
			.getCurrentOutgoingCorrelationIdStrippedForHeader();
			
			WMUtils.getLogger().debug("END:HttpUrlConnectionTracer.threadID:"+ Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]CorId:"+ this.getComponentTracer().getCrossProcessDataCache().getCorrelationID() );
			
			// Insert it in the HTTP Header
			mthSetReqProps.invoke(objUrlConnection, new Object[] { "CorID",strCorrelationId });
			
		}catch(Exception ex){
		    WMUtils.getLogger().error(ex.getMessage());
		    WMUtils.getLogger().debug(ex);
			
		}
	}

	
	
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try{
			
			//Fetch the Object 0 which is the URL. Check for the service name.
			URL httpUrl =  (URL)data.getInvocationParameterAsObject(0);
			// Only the path is used; host, port and query play no part in the service name.
			String wmOperationFullName = httpUrl.getPath();
			
			// Service name is built as "<last folder>:<last path segment>"
			String serviceLastNameWM = wmOperationFullName.substring(wmOperationFullName.lastIndexOf("/") + 1);
			String serviceNameFirstPart =wmOperationFullName.substring(0,wmOperationFullName.lastIndexOf("/"));
			// Example: path "/invoke/pkg.folder/svc" gives last segment "svc", prefix
			// "/invoke/pkg.folder" and its last segment "pkg.folder", so the name is
			// "pkg.folder:svc". Path "/svc" yields ":svc", and a path with no "/" makes
			// substring(0, -1) throw, which is caught below.
			String serviceFirstNameWM = serviceNameFirstPart.substring(serviceNameFirstPart.lastIndexOf("/") + 1);
			String strServiceName = serviceFirstNameWM+":"+serviceLastNameWM;
			if(strServiceName != null && !ServiceFilter.isServiceInteresting(strServiceName.toString(),null)){
				data.put("is-excluded-service", "Y");
				data.put("excluded-service-name", strServiceName);
				return;
			}
			
			
		}catch(Exception e){
			// Any failure here, including a parameter that is not a URL, leaves the invocation
			// unmarked, so finishTrace still inserts the header.
			e.printStackTrace();
		}
	}
	
	 public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
	       return ReentrancyLevel.kNone;
	}
	
	 public boolean ITracerFactory_isShutoff(){
	       return false;
	}
}
