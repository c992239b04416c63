/*
 * Derives naming values for a web-service consumer call from the invocation's target object by
 * reading fields reflectively: first the requestor, then its configuration objects. Each getter
 * stops at the first null link and reports any thrown failure to the error handler. It then
 * returns a fixed placeholder ("UnknownNamespace", "UnknownServiceName" or "UnknownOperationName")
 * when the value is null, blank or already the placeholder, so callers get a non-null name. The
 * endpoint URI path depends on the requestor's runtime class. A JMS requestor's URI comes from the
 * engine config's URL map; any other requestor's comes from its endpoint configuration.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Name formatter for Web Service consumer activities: reads the namespace, endpoint URI and operation name from the
 * SOAP activity's requestor.
 */

public class WebServicesClientFormatter extends BWGenericFormatter {

	/**
	 * Compared case-insensitively with the requestor's runtime class name to choose the URI lookup
	 * path.
	 */
	private final static String SOAP_JMS_REQUESTOR_CLASS_NAME = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

	/**
	 * Constructor to create WebServiceClient Formatter.
	 * 
	 * @param agent
	 *            IAgent object
	 *            */
	public WebServicesClientFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Get the Namespace from SOAP activity object.
	 * @param data InvocationData object
	 * @return String Name space from WSDL
	 */
	public String getNamespace(InvocationData data) {
		String namespace = null;
		Object soapSendReceive = null;
		Object requestor = null;
		Object isoapserviceconf = null;

		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			soapSendReceive = data.getInvocationObject();
			// A null link at any step leaves namespace null, which the check at the end turns into
			// the placeholder.
			if (soapSendReceive != null) {
				requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(soapSendReceive);

				if (requestor != null) {
					isoapserviceconf = TibcoReflectionCache.getF_SoapRequestor_ISoapServiceConfig(requestor);

					if (isoapserviceconf != null) {
						namespace = (String) TibcoReflectionCache.getF_SoapCommonConfig_wsdlNamespace(isoapserviceconf);
					}

				}

			}
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		// The check uses trim, so a value of "  " also maps to "UnknownNamespace".
		if (namespace == null || namespace.trim().length() == 0 || namespace.equals("UnknownNamespace"))
			return "UnknownNamespace";

		return namespace;
	}

	/**
	* Get the Web Service EndpointURI from SOAP activity object.
	* @param data InvocationData object
	* @return String WebServiceEndpointURI
	*/
	public String getWebServiceURI(InvocationData data) {

		String webServiceURI = null;
		Object soapSendReceive = null;
		Object requestor = null;
		Object endpoint = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

		try {

			soapSendReceive = data.getInvocationObject();
			if (soapSendReceive != null) {
				requestor = TibcoReflectionCache.getF_SoapSendReceiveActivity_requestor(soapSendReceive);
				
				if (requestor != null) {
					// Matches on the exact runtime class name, ignoring case, so a subclass of
					// that requestor takes the endpoint-configuration branch.
					if((requestor.getClass().getName()).equalsIgnoreCase(SOAP_JMS_REQUESTOR_CLASS_NAME))
					{
						Object engineconfig = TibcoReflectionCache.getF_SoapRequestor_SoapEngineConfig(requestor);
						if(engineconfig != null)
						{
							Map urltoconfmap = (Map)TibcoReflectionCache.getF_SoapEngineConfig_urlToServiceConfigListMap(engineconfig);
							if(urltoconfmap != null)
							{
								Collection col = urltoconfmap.keySet();
								// Each key overwrites the previous one, so the URI is the last key
								// the map's iteration yields. With several URLs, the result
								// depends on the map's iteration order. An empty map leaves the
								// URI null, which gives "UnknownServiceName".
								for(Iterator itr = col.iterator(); itr.hasNext();)
								{
									webServiceURI = itr.next().toString();
								}
							}
						}
					}
					else {
						endpoint = TibcoReflectionCache.getF_SoapHttpRequestor_SoapEndpointConfig(requestor);
						if (endpoint != null) {
							// If the field holds a non-String, the cast throws, the catch reports
							// it, and the placeholder is returned.
							webServiceURI = (String) TibcoReflectionCache.getF_SoapEndpointConfiguration_kString(endpoint);
						}
					}
				}

			}
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb);
		}

		if (webServiceURI == null || webServiceURI.trim().length() == 0 || webServiceURI.equals("UnknownServiceName"))
			return "UnknownServiceName";

		return webServiceURI;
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
					// A non-String field value makes this cast throw; the failure is reported
					// under the operation-name error key and the placeholder is returned.
					operationName = (String) TibcoReflectionCache.getF_SoapRequestor_operationName(requestor);
				}

			}
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb);
		}

		// Blank and null operation names both collapse to one placeholder, so such calls share one
		// name.
		if (operationName == null || operationName.trim().length() == 0 || operationName.equals("UnknownOperationName"))
			return "UnknownOperationName";

		return operationName;
	}
}
