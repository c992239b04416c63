/*
 * Reports SOAP faults for a web service call by reading the descriptor, SOAP action and SOAP
 * message through reflection from fields of the invoked object. All the work happens when the call
 * finishes, so startTrace is empty. The tracer looks up a binder for the SOAP action and records
 * whether one was found. The inherited processComponent then stores the fault flag and message.
 * Finally the same invocation data goes to the parent finishTrace, which reads those keys to flag
 * and count the fault.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebServices80FaultReportingTracer extends WebServicesFaultReportingTracer {
	
	/**
	 * Error key passed to WMUtils.handleError when any step of finishTrace throws.
	 */
	protected static final String kFaultTracerErrorKey = "ERROR_IN_FAULT_TRACER";

	public WebServices80FaultReportingTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		try {
			Object wsdObj = null;
			Object soapactionObj = null;
			Object soapMsg = null;
			Object wsImplObject = null;
			Class[] paramTypes;

			wsImplObject = data.getInvocationObject();

			Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
			wsdObj = wsdObjectField.get(wsImplObject);

			Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
			soapactionObj = (String) soapActionField.get(wsImplObject);

			// Without both a descriptor and an action no keys are stored, so the parent
			// finishTrace finds no binder flag and reports nothing.
			if ((wsdObj != null) && (soapactionObj != null)) {
				paramTypes = new Class[1];
				paramTypes[0] = String.class;
				Object[] args = new Object[1];
				args[0] = soapactionObj;
				Method findBinderMethod = WMUtils.getFindBinderonWSD(wsdObj, paramTypes);
				Object binderObj = findBinderMethod.invoke(wsdObj, args);

				if (binderObj != null) {
					Field soapMessageField = WMUtils.getSoapMessageField(wsImplObject);
					soapMsg = soapMessageField.get(wsImplObject);
					data.put("isBinderNotNull", Boolean.valueOf(true));
				} else {
					data.put("isBinderNotNull", Boolean.valueOf(false));
				}

				// Must run before the parent finishTrace below, because that call reads the
				// hasFault and faultMessage keys this stores.
				processComponent(data,wsdObj, soapactionObj, soapMsg);
			}

			super.ITracer_finishTrace(tracerIndex, data);
		} catch (Throwable t) {
			WMUtils.handleError(getAgent(), kFaultTracerErrorKey, t);
			WMUtils.getLogger().debug("Error in Fault Tracer:" + t.getMessage());
		}
	}
}
