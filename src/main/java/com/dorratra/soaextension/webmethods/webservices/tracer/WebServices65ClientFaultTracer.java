/*
 * Records errors and SOAP faults for every traced web service client call, with no client-flag
 * check. startTrace stores the parameterized component name at the tracer index, and finishTrace
 * reads it back to build metric names and messages. A thrown exception is flagged as an error
 * snapshot and counted under Errors Per Interval. After that, and separately, the response fetched
 * reflectively from the first invocation parameter is inspected. A first body node named fault is
 * flagged through the SOAP fault snapshot factory and counted under SOAP Faults Per Interval.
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

public class WebServices65ClientFaultTracer extends ASingleMetricTracerFactory {

	public WebServices65ClientFaultTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns null; finishTrace obtains its interval counters by name from the accumulator factory
	 * instead.
	 */
	protected IDataAccumulator createDataAccumulator(String metricName) {
		return null;
	}
	
	/**
	 * Relies on startTrace having stored the component name at the same index, since every message
	 * and counter name here is built from it.
	 */
	public void ITracer_finishTrace(int index, InvocationData data) {
		String component = null;
		Object idataObj = null;
		Object responseMsg = null;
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
				
				// After trimming, a null or empty message is replaced; for example, component
				// WS:echo yields WS:echo::Error Occured.
				if(errorMessage==null)
				{
					errorMessage = component+"::"+"Error Occured";
				}
				else if(errorMessage.equals(""))
				{
					errorMessage = component+"::"+"Error Occured";
				}
					
				// Only an error the snapshot factory chooses to record is marked as a boundary
				// error.
				boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
				if(recordError==true)
				{
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
				}
				
				// Incremented for every thrown exception, even when no snapshot was recorded; a
				// metric type clash on this name is reported through the assertion.
				String name = component + ":" + "Errors Per Interval";
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
				}catch (ESEException e)
				{
					Assertion.wilyFail("Metric type conflict");
				}
			}
			
	 		// The response is looked up under soapResponseData in the values held by the first
	 		// invocation parameter, through reflection.
	 		idataObj = data.getInvocationParameterAsObject(0);
			
			
			Object[] objArr = new Object[2];
			objArr[0] = idataObj;
			objArr[1] = "soapResponseData";
			
			
		    ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			
			// Loaded without initialization through the context class loader, only to supply the
			// parameter type for reflective getNextSiblingOfChild calls.
			Class nodeClass = Class.forName("com.wm.lang.xml.Node",false,threadClassLoader);
			
			Class[] nodeArr = new Class[1];
			nodeArr[0] = nodeClass;
			
			boolean hasFault = false;
			responseMsg = WMUtils.invokeGetOnValuesEmulator(objArr);
	
			Object[] eleArr = null;
			Object nodeObj = null;
			if(responseMsg!=null)
			{
      		
				// Only the first body node is examined, and its local name is compared to fault
				// ignoring case.
				eleArr = (Object[])WMUtils.invokeMethodOnObject(responseMsg, "getBodyNodes");
				if(eleArr!=null)
				{
			    WMUtils.getLogger().debug("WSClient65FaultTracer::endpoint valid");
				nodeObj = eleArr[0];
				if(nodeObj!=null)
				{
					Object localname = WMUtils.invokeMethodOnObject(nodeObj, "getLocalName");
					WMUtils.getLogger().debug("WSClient65FaultTracer::Got local name as:"+localname.toString());
			
					if(localname.toString().equalsIgnoreCase("fault"))
						hasFault = true;
				}
				}

				if(hasFault==true)
				{
              
					String errorMessage = null;
					String faulttext = null;
					
					// The fault text is the first child of the fault node's fourth child
					if(nodeObj!=null)
					{
					Object child1 = WMUtils.invokeMethodOnObject(nodeObj, "getFirstChild");
				    Object[] nodeObjArr = new Object[1];
					nodeObjArr[0] = child1;
					
					// Each sibling is requested from the fault node with the previous child as
					// argument, reusing one argument array, and the walk stops with faulttext
					// still null as soon as a sibling is missing.
					Object child2 = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
					if(child2!=null)
					{
						nodeObjArr[0] = child2;
						Object child3 = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
						if(child3!=null)
						{
							nodeObjArr[0] = child3;
							Object faultStrObj =
							WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
							if(faultStrObj!=null)
							{
							Object faultString = 
								WMUtils.invokeMethodOnObject(faultStrObj, "getFirstChild");
							
							faulttext = faultString.toString();
							
							}
						}
					}
		
				
					}
					WMUtils.getLogger().debug("Got fault string as:"+faulttext);
					// The text is used untrimmed; for example, Server busy gives SOAP Fault:Server
					// busy, and a missing or empty text falls back to the component name.
					if(faulttext == null)
						errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					else if(faulttext.equals(""))
						errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					else 
						errorMessage = "SOAP Fault:"+faulttext;
					
					// Flagged through the SOAP fault snapshot factory, which is separate from the
					// error factory used for thrown exceptions.
					boolean recordFault = SoapFaultSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
					if(recordFault==true)
					{
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
					}
					
					try
					{
						// Counted for each detected fault, independent of whether the snapshot was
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
				WMUtils.getLogger().debug("WSClient65FaultTracer::Got response msg as null");
			}
			
		} 
	    catch (Exception e) {
				// Failures from reflection or lookup are logged through the shared handler and not
				// propagated to the traced call.
				WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
				WMUtils.getLogger().debug("Error in Fault Tracer:"+e.getMessage());
			}

	}

	/**
	 * Sets the component name for this index with no client check, so every traced call gets one.
	 */
	public void ITracer_startTrace(int index, InvocationData data) {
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
