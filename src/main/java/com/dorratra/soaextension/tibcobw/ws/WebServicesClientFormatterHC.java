/*
 * Resolves the namespace and endpoint URI of a web-service consumer call by reading reflective
 * fields off the invocation's target object. Both getters return a placeholder instead of null
 * when nothing usable is found. getKey builds the blame component from the metric group name and
 * the namespace. It also stores the namespace in the InvocationData under the namespace key, which
 * the blame-point tracer's parameter callback reads when adding parameters.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatterHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServicesClientFormatterHC extends BWGenericFormatterHC {

	/**
	 * Compared case-insensitively with the requestor's runtime class name to pick the URI lookup
	 * path.
	 */
	private final static String SOAP_JMS_REQUESTOR_CLASS_NAME = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";

	/**
	 * Constructor to create WebServiceClient Formatter.
	 * 
	 * @param agent
	 *            IAgent object
	 *            */
	public WebServicesClientFormatterHC(IAgent agent) {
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
			// Any null link in the requestor-to-config chain leaves namespace null, and the final
			// check returns "UnknownNamespace".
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

		// The check uses trim, so a whitespace-only namespace also becomes the placeholder.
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
					// Only an exact class-name match, ignoring case, takes this branch; every
					// other requestor class is read through its endpoint configuration.
					if((requestor.getClass().getName()).equalsIgnoreCase(SOAP_JMS_REQUESTOR_CLASS_NAME))
					{
						Object engineconfig = TibcoReflectionCache.getF_SoapRequestor_SoapEngineConfig(requestor);
						if(engineconfig != null)
						{
							Map urltoconfmap = (Map)TibcoReflectionCache.getF_SoapEngineConfig_urlToServiceConfigListMap(engineconfig);
							if(urltoconfmap != null)
							{
								Collection col = urltoconfmap.keySet();
								// Keys overwrite one another, so the URI is the last key in the
								// map's iteration order. An empty map leaves it null, which
								// becomes "UnknownServiceName".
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
							// A non-String field value makes the cast throw; the catch reports it
							// and the placeholder is returned.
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
	 * The key has two parts, so calls in one metric group split only by namespace. Example: group
	 * "WS" with namespace "urn:a" gives ["WS","urn:a"]. Every call whose namespace can't be
	 * resolved shares ["WS","UnknownNamespace"].
	 */
	public IBlameComponent getKey(
			IModuleFeedbackChannel feedbackChannel,
			String metricGroupName, InvocationData invocationData) {
		String namespace = getNamespace(invocationData);
		// Stored in the same InvocationData so the blame-point tracer's parameter callback can
		// report the namespace without looking it up again.
		invocationData.put("com.dorratra.soaextension.tibcobw.NamespaceKey", namespace);
		return ABlameComponent.getArrayInstance(new Object[] { metricGroupName,
				namespace });
	}

}
