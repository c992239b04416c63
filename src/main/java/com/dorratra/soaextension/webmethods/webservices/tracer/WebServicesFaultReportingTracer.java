/*
 * Reports SOAP faults raised by web service calls, splitting the work across the two trace calls.
 * startTrace takes the descriptor, SOAP action and SOAP message from invocation arguments 3, 6 and
 * 10. It checks that the descriptor has a binder for the action and, through processComponent,
 * stores whether the message body holds a fault and which message describes it. finishTrace needs
 * only the isBinderNotNull, hasFault and faultMessage keys to be in place, however they were
 * filled. It then flags an error snapshot and adds one incident to an interval counter named by
 * formatParameterizedName.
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
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebServicesFaultReportingTracer extends ASingleMetricTracerFactory {

	public WebServicesFaultReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns no accumulator; finishTrace gets its counter by name from the data accumulator
	 * factory.
	 */
	protected IDataAccumulator createDataAccumulator(final String metricName) {
		return null;
	}
	
	/**
	 * Checks for a binder of the SOAP action and stores any SOAP fault for finishTrace
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			Object wsdObj = null;
			String soapaction = null;
			Object soapMsg =null;
			Class[] paramTypes;
		
			wsdObj = data.getInvocationParameterAsObject(3);
			soapaction = (String)data.getInvocationParameterAsObject(6);
			
			// If either argument is null, no keys are stored and finishTrace reports nothing.
			if ((wsdObj != null) && (soapaction != null)) {
				Object binderObj = null;
				paramTypes = new Class[1];
				paramTypes[0] = String.class;
				Object[] args = new Object[1];
				args[0] = soapaction;
				Method findBinderMethod = WMUtils.getFindBinderonWSD(wsdObj, paramTypes);
				binderObj = findBinderMethod.invoke(wsdObj, args);

				// The SOAP message is read and inspected only when a binder exists for the action.
				if (binderObj != null) {
					data.put("isBinderNotNull", Boolean.valueOf(true));
					soapMsg = data.getInvocationParameterAsObject(10);						
					processComponent(data,wsdObj,soapaction, soapMsg);
				}else {
					data.put("isBinderNotNull", Boolean.valueOf(false));
				}
				
			}

		} catch (Throwable bomb) {
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
			WMUtils.getLogger().debug("Error in Fault Tracer:" + bomb.getMessage());
		}
	}

	/**
	 * Stores hasFault for every call, and stores faultMessage only when the body holds a fault.
	 * The message prefers the fault string, then the trimmed detail text, and otherwise names the
	 * component, e.g. SOAP Fault:Orders:SOAP Fault occured.
	 */
	protected void processComponent(InvocationData data,Object wsdObj,Object soapactionObj,Object soapMsg) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException{
		Object soapBody = WMUtils.invokeMethodOnObject(soapMsg, "getSOAPBody");
		boolean hasFault = ((Boolean) WMUtils.invokeMethodOnObject(soapBody, "hasFault")).booleanValue();
		data.put("hasFault", Boolean.valueOf(hasFault));
		
		String component = formatParameterizedResource(data);
		
		if (hasFault) {
			String errorMessage = null;
			String faulttext = null;
			Object faultObj = WMUtils.invokeMethodOnObject(soapBody,"getFault");
			faulttext = (String) WMUtils.invokeMethodOnObject(faultObj,"getFaultString");
			
			if (faulttext == null) {
				Object detailObj = WMUtils.invokeMethodOnObject(faultObj,"getDetail");				
				if (detailObj != null) {
					faulttext = ((String) WMUtils.invokeMethodOnObject(detailObj, "getText")).trim();
					WMUtils.getLogger().debug("WSFaultTracer::Got fault detail as:" + faulttext);
				}
			}

			if (faulttext != null) {
				if (!faulttext.equals("")) {
					errorMessage = "SOAP Fault:" + faulttext;
				}else{
					errorMessage = new StringBuilder().append("SOAP Fault:").append(component).append(":").append("SOAP Fault occured").toString();
				}
			} else {
				errorMessage = new StringBuilder().append("SOAP Fault:").append(component).append(":").append("SOAP Fault occured").toString();
			}
						
			data.put("faultMessage", errorMessage);
					
		}
	} 
	
	 
	public void ITracer_finishTrace(int tracerIndex, InvocationData data){
		try {
			Object isBinderNotNull = data.get("isBinderNotNull");
			// Both the binder flag and the fault flag must be true, and a missing key counts as
			// false.
			if ((isBinderNotNull != null) && (((Boolean) isBinderNotNull).booleanValue())) {			
				boolean hasFault = false;
				if (data.get("hasFault") != null) {
					hasFault = ((Boolean) data.get("hasFault")).booleanValue();
				}
				if (hasFault) {
					String errorMessage = (String) data.get("faultMessage");
					boolean recordFault = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
					if(recordFault) getAgent().IAgent_getComponentTracer().noteBoundaryError();
					String name = formatParameterizedName(data);
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();

				}
			}
		} catch (ESEException e) {
			// An ESEException from the counter lookup is reported as a metric type conflict rather
			// than passed to handleError.
			Assertion.wilyFail("Metric type conflict" + e.getMessage());
		
		} catch (Throwable bomb) {
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
			WMUtils.getLogger().debug("Error in Fault Tracer:" + bomb.getMessage());
		} 
		
	}
	
}
