/*
 * Extends the HC client formatter so the blame component also separates calls by operation. getKey
 * resolves the namespace and operation name and stores both in the InvocationData under the keys
 * the blame-point tracer's parameter callback reads. It then returns a three-part key.
 * getOperationName follows the requestor's operation-name field and returns "UnknownOperationName"
 * when that fails or yields a blank value.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebServicesClientOPFormatterHC extends WebServicesClientFormatterHC {

	private final static String SOAP_JMS_REQUESTOR_CLASS_NAME = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

	/**
	 * Constructor to create WebServiceClient Formatter.
	 * 
	 * @param agent
	 *            IAgent object
	 *            */
	public WebServicesClientOPFormatterHC(IAgent agent) {
		super(agent);
	}

		
	/**	 
	 * Get the Operation Name from SOAP activity object.
	 * @param data InvocationData object
	 * @return String
	 */
	public String getOperationName(InvocationData data) {

		String operationName = null;
		Object soapSendReceive = null;
		Object requestor = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {

			soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(soapSendReceive);

				if (requestor != null) {
					// A non-String field value makes this cast throw; the catch reports it and the
					// placeholder is returned.
					operationName = (String) TibcoReflectionCache.getF_SoapRequestor_operationName(requestor);
				}

			}
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
		}

		// Example: null, "  " or "UnknownOperationName" return "UnknownOperationName"; "getQuote"
		// is returned unchanged.
		if (operationName == null || operationName.trim().length() == 0 || operationName.equals("UnknownOperationName"))
			return "UnknownOperationName";

		return operationName;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricGroupName, InvocationData invocationData) {
		String namespace = getNamespace(invocationData);

		invocationData.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
		
		String operationName = getOperationName(invocationData);
		// A placeholder is stored here rather than an empty string, so the blame-point tracer's
		// fallback to the probe method name does not apply to calls keyed by this formatter.
		invocationData.put("com.dorratra.soaextension.tibcobw.OperationNameKey", operationName);
		
		// Example: group "WS", namespace "urn:a" and operation "getQuote" give
		// ["WS","urn:a","getQuote"].
		return ABlameComponent.getArrayInstance(new Object[] { metricGroupName, namespace,operationName });
	}

}
