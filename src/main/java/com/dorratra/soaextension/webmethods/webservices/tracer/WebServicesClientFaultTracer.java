/*
 * Counts errors and SOAP faults on the client side of a web service call, keyed by service
 * namespace and operation. startTrace reads the descriptor and operation names from the call's
 * first argument, resolves the namespace through the descriptor, and stores both under ServiceName
 * and Operation. finishTrace reads them back to build the component name from the name parameter.
 * Three cases are counted: a thrown exception, a SOAP fault in soapResponseData, or, when there is
 * no SOAP response, a fault body under response/fault/reasons. Each one flags an error snapshot
 * and adds one incident to an interval counter named after the component.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebServicesClientFaultTracer extends ASingleMetricTracerFactory {

	/**
	 * Error key passed to WMUtils.handleError for failures in either trace method.
	 */
	protected static final String kLoggerErrorKey = "ERROR_IN_FAULT_TRACER";

	public WebServicesClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns no accumulator; finishTrace fetches its counters by name from the data accumulator
	 * factory.
	 */
	protected IDataAccumulator createDataAccumulator(final String metricName) {
		return null;
	}

	/**
	 * Records Fault for a given WebService Operation
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		WMUtils.getLogger().debug("WSClientFaultTracer::finishTrace()");

		try {

			String wsname = (String) data.get("ServiceName");
			String operation = (String) data.get("Operation");

			WMUtils.getLogger().debug(
					"WSClientFaultTracer::Got ServiceName as:" + wsname
							+ " & Operation as:" + operation);

			// Placeholders in the name parameter are filled from the values startTrace stored,
			// e.g. name WS|{namespace}|{operationname} with ServiceName Orders and Operation
			// getQuote gives WS|Orders|getQuote.
			String component = getParameter("name");

			if (component.indexOf("{namespace}", 0) >= 0) {
				component = StringUtils.replace(component, "{namespace}",
						wsname);
			}

			if (component.indexOf("{operationname}", 0) >= 0) {
				component = StringUtils.replace(component, "{operationname}",
						operation);
			}

			// A blank or missing exception message falls back to the component name, e.g.
			// WS|Orders|getQuote::Error Occured, so the snapshot message is never empty.
			if (data.hasInvocationThrownException()) {
				try{
					Throwable error = data.getInvocationThrownException();
					String errorMessage = error.getMessage();
					if(errorMessage != null){
						errorMessage = errorMessage.trim();						
						if(errorMessage.equals("")) {errorMessage = component + "::" + "Error Occured";}
					}else{
						errorMessage = component + "::" + "Error Occured";
					}
					// The boundary error is noted only when the snapshot feature accepts the
					// error, while the interval counter below is incremented either way.
					boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
					if(recordError) getAgent().IAgent_getComponentTracer().noteBoundaryError();
					String name = component + ":"+ "Errors Per Interval";
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}catch(ESEException e){
					Assertion.wilyFail("Metric type conflict");
				}
			}
			// Argument 0 holds the values read by key below, the same object startTrace reads the
			// names from.
			Object idataObj = data.getInvocationParameterAsObject(0);

			Object[] objArr = { idataObj, "soapResponseData" };

			Object responseMsg = WMUtils.invokeGetOnValuesEmulator(objArr);

			// A SOAP response leads to a fault check on its body, counted under SOAP Faults Per
			// Interval rather than Errors Per Interval.
			if (responseMsg != null) {
				Object soapBody = WMUtils.invokeMethodOnObject(responseMsg,
						"getSOAPBody");
				boolean hasFault = ((Boolean) WMUtils.invokeMethodOnObject(
						soapBody, "hasFault")).booleanValue();

				if (hasFault) {
					String errorMessage = null;
					String faulttext = null;
					Object faultObj = WMUtils.invokeMethodOnObject(soapBody,
							"getFault");
					faulttext = (String) WMUtils.invokeMethodOnObject(faultObj,
							"getFaultString");
					
					// The fault string is used first, then the trimmed detail text. If both are
					// missing or empty, the message names the component instead.
					if (faulttext == null) {
						Object detailObj = WMUtils.invokeMethodOnObject(faultObj,"getDetail");
						if (detailObj != null) {
							faulttext = ((String) WMUtils.invokeMethodOnObject(detailObj, "getText")).trim();
						}
					}

					if (faulttext != null) {
						if (!faulttext.equals("")) {
							errorMessage = "SOAP Fault:" + faulttext;
						}else{
							errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
						}
					} else {
						errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					}
					
					
					boolean recordFault = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
					if(recordFault) getAgent().IAgent_getComponentTracer().noteBoundaryError();
					
					try{
						String name = component + ":"+ "SOAP Faults Per Interval";		
						getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name)
								.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}catch(ESEException e){
						Assertion.wilyFail("Metric type conflict");
					}
					
				}
			} else {
				// Without a SOAP response, response, fault and reasons are looked up in turn. A
				// missing level only logs and records nothing.
				String errorMessage = null;
				Object[] resArr = { idataObj, "response" };
				Object response = WMUtils.invokeGetOnValuesEmulator(resArr);

				if (response != null) {
					Object[] faultArr = { response, "fault" };
					Object fault = WMUtils.invokeGetOnValuesEmulator(faultArr);

					if (fault != null) {
						Object[] reasonsArr = { fault, "reasons" };
						Object reasons = WMUtils
								.invokeGetOnValuesEmulator(reasonsArr);

						if (reasons != null) {
							// Only the first reason is used, and its *body value becomes the error
							// message.
							Object[] reasonsArrObj = (Object[]) reasons;
							Object[] bodyArr = { reasonsArrObj[0], "*body" };
							Object body = WMUtils.invokeGetOnValuesEmulator(bodyArr); 
														
							if (body != null) {
								errorMessage = body.toString();
								boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
								if(recordError) getAgent().IAgent_getComponentTracer().noteBoundaryError();
								String name = component + ":"+ "Errors Per Interval";
								getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name)
										.ILongIntervalCounterDataAccumulator_addSingleIncident();

							} else {
								WMUtils.getLogger().debug("WSClientFaultTracer::Got body as null");
							}
						} else {
							WMUtils.getLogger().debug("WSClientFaultTracer::Got reasons as null");
						}
					} else {
						WMUtils.getLogger().debug("WSClientFaultTracer::Got fault as null");
					}
				} else {
					WMUtils.getLogger().debug("WSClientFaultTracer::Got response as null");
				}
			}			

		} catch (Exception e) {
			WMUtils.handleError(getAgent(), kLoggerErrorKey, e);
		}
	}

	/**
	 * Stores the service namespace and operation name for finishTrace
	 */
	 public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		 
		WMUtils.getLogger().debug("WSClientFaultTracer::startTrace()");
		 
		try{	
	 
			// wsname starts empty and is replaced in processWsName only when the descriptor lookup
			// succeeds.
			String wsname = "";
			String operation = "";
			
			Object idataObj = data.getInvocationParameterAsObject(0);	
			
			Object[] objArr = { idataObj, "wsdOperationName" };
			operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);
			
			// The same argument array is reused with only the key changed.
			objArr[1] = "wsdName";
			String wsdName = WMUtils.invokeGetStringOnValuesEmulator(objArr);
			
			processWsName(data,wsname,operation,wsdName);

				
		}catch(Exception e){
			WMUtils.handleError(getAgent(), kLoggerErrorKey, e);		
			WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
		}	
	 }
	
	 /**
	  * Resolves the namespace by creating a name from wsdName, finding its descriptor and reading
	  * its target namespace, then makes both values resource safe. A null or empty result becomes
	  * UnknownService or UnknownOperation, so when startTrace completes finishTrace finds
	  * non-empty values.
	  */
	 protected void processWsName(InvocationData data,String wsname,String operation,String wsdName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException{
		
			Object[] objArrCreate = {wsdName};			
			Object nsObj = WMUtils.invokeCreateOnName(objArrCreate);
			
			Object[] nsObjArr = {nsObj};		 		
			Object wsdObj = WMUtils.invokeGetWSDescOnNamespace(nsObjArr);
			
			if(wsdObj != null){
				Method getTargetNS = WMUtils.getTargetNSonWSD(wsdObj);
				wsname = (String)getTargetNS.invoke(wsdObj);
			}		
			
			WMUtils.getLogger().debug("WSClientFaultTracer Client::WebService Namespace:" + wsname);
			WMUtils.getLogger().debug(
					"WSClientFaultTracer Client::WebService Operation:" + operation);
		
			wsname = WMUtils.formatToBeResourceSafe(wsname);
			if (wsname == null || wsname.equals("")) {
				wsname = "UnknownService";
			}

			operation = WMUtils.formatToBeResourceSafe(operation);
			if (operation == null || operation.equals("")) {
				operation = "UnknownOperation";
			}
			
			// These are the keys finishTrace reads to fill the name placeholders.
			data.put("ServiceName", wsname);
			data.put("Operation", operation);
		
	 }
}
