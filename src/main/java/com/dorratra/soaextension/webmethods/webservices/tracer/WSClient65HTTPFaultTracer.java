/*
 * Records errors and SOAP faults for a traced web service client call, but only when the
 * invocation data flags it as a client call. At start, the parameterized component name is stored
 * in the invocation data at the tracer index. At finish, that stored name prefixes every metric
 * and message. A thrown exception is flagged as an error snapshot and counted under Errors Per
 * Interval. Separately, the response fetched reflectively from the first invocation parameter is
 * checked for a first body node named fault, which is flagged and counted under SOAP Faults Per
 * Interval, so one call can produce both reports.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultSnapshotFeatureFactory;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class WSClient65HTTPFaultTracer extends ASingleMetricTracerFactory {

	public WSClient65HTTPFaultTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns null because this tracer writes only to interval counters that finishTrace fetches
	 * by name from the data accumulator factory.
	 */
	protected IDataAccumulator createDataAccumulator(String metricName) {
		return null;
	}
	
	/**
	 * Reads back the component name that startTrace set, so both methods must be called with the
	 * same index.
	 */
	public void ITracer_finishTrace(int index, InvocationData data) {
		String component = null;
		Object idataObj = null;
		Object responseMsg = null;
		// The flag is cast and unboxed outside any try block, so the invocation data must hold a
		// Boolean under this key before either trace method runs.
		boolean isclient = ((Boolean)data.get("com.dorratra.soa.webmethods.wsclient")).booleanValue();
		if(isclient) {
		WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::WS Client");
     	try {
	
			component = data.getComponentNameAt(index);
			
			if(data.hasInvocationThrownException()) {
				try {
				
				Throwable error = null;
				String errorMessage = null;
				error = data.getInvocationThrownException();
				errorMessage = error.getMessage();
				if(errorMessage!=null)
					errorMessage = errorMessage.trim();
				
				// A message that is null, or empty after trimming, becomes the component name plus
				// a generic text; for example, component WS:echo gives WS:echo::Error Occured.
				if(errorMessage==null)
				{
					errorMessage = component+"::"+"Error Occured";
				}
				else if(errorMessage.equals(""))
				{
					errorMessage = component+"::"+"Error Occured";
				}
					
				// The snapshot factory decides whether the error is recorded, and only a recorded
				// error is marked as a boundary error on the component tracer.
				boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
				if(recordError==true)
				{
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
				}
				
				// The counter is incremented for every thrown exception, whatever the snapshot
				// outcome; an ESEException from the lookup is reported as a metric type conflict.
				String name = component + ":" + "Errors Per Interval";
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
				}catch (ESEException e)
				{
					Assertion.wilyFail("Metric type conflict");
				}
			}
			
	 		// The first invocation parameter holds the values from which soapResponseData is
	 		// fetched reflectively by key.
	 		idataObj = data.getInvocationParameterAsObject(0);
			
			
			Object[] objArr = new Object[2];
			objArr[0] = idataObj;
			objArr[1] = "soapResponseData";
			
			
		    ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			
			// Node is loaded through the thread context class loader without being initialized,
			// because it is needed only as the parameter type for the reflective
			// getNextSiblingOfChild lookup.
			Class nodeClass = Class.forName("com.wm.lang.xml.Node",false,threadClassLoader);
			
			Class[] nodeArr = new Class[1];
			nodeArr[0] = nodeClass;
			
			boolean hasFault = false;
			responseMsg = WMUtils.invokeGetOnValuesEmulator(objArr);
	
			Object[] eleArr = null;
			Object nodeObj = null;
			if(responseMsg!=null)
			{
      		
				// Only the first body node is examined, and a local name of fault in any letter
				// case marks the response as a fault.
				eleArr = (Object[])WMUtils.invokeMethodOnObject(responseMsg, "getBodyNodes");
				if(eleArr!=null)
				{
			    WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::endpoint valid");
				nodeObj = eleArr[0];
				if(nodeObj!=null)
				{
					Object localname = WMUtils.invokeMethodOnObject(nodeObj, "getLocalName");
					WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::Got local name as:"+localname.toString());
			
					if(localname.toString().equalsIgnoreCase("fault"))
						hasFault = true;
				}
				}
				
				if(hasFault==true)
				{
              
					String errorMessage = null;
					String faulttext = null;
					
					// The fault text is the first child of the fault node's second child
					if(nodeObj!=null)
					{
					Object child1 = WMUtils.invokeMethodOnObject(nodeObj, "getFirstChild");
				    Object[] nodeObjArr = new Object[1];
					nodeObjArr[0] = child1;
					
					Object child2 = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
					// If the second child is missing, faulttext stays null and the generic message
					// below is used.
					if(child2!=null)
					{
					Object faultString =	WMUtils.invokeMethodOnObject(child2, "getFirstChild");
					faulttext = faultString.toString();
					
					}
		
				
					}
					WMUtils.getLogger().debug("Got fault string as:"+faulttext);
					// The fault text is not trimmed here; for example, Server busy gives SOAP
					// Fault:Server busy, while a missing or empty text gives SOAP
					// Fault:component:SOAP Fault occured.
					if(faulttext == null)
						errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					else if(faulttext.equals(""))
						errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					else 
						errorMessage = "SOAP Fault:"+faulttext;
					
					// Faults go through the SOAP fault snapshot factory, not the general error
					// factory used for exceptions, so the two are flagged separately.
					boolean recordFault = SoapFaultSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
					if(recordFault==true)
					{
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
					}
					
					try
					{
						// Counted for each detected fault, whether or not the snapshot was
						// recorded.
						String name = component + ":" + "SOAP Faults Per Interval";
						getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
					} catch (ESEException e)
					{
						Assertion.wilyFail("Metric type conflict");
					}
				}
				
			}
			else
			{
				WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::Got response msg as null");
			}
			
		} 
	    catch (Exception e) {
				// Reflection and lookup failures are passed to the shared handler and logged
				// instead of being propagated to the traced call.
				WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
				WMUtils.getLogger().debug("Error in Fault Tracer:"+e.getMessage());
			}
	    
		}

	}

	/**
	 * Stores the parameterized name as the component name at this index for finishTrace to read,
	 * and does nothing for non-client calls, matching finishTrace.
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
		
		boolean isclient = ((Boolean)data.get("com.dorratra.soa.webmethods.wsclient")).booleanValue();
		if(isclient)
		{
		
		try
		{
			String component = this.formatParameterizedName(data);
	  		data.setComponentNameAt(component, index);
				}
				catch (Exception e) {
					WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
					WMUtils.getLogger().debug("Error in Fault Tracer:"+e.getMessage());
				}
			}
		
	}

}
