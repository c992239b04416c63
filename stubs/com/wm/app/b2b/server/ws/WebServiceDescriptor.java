// Stands in for the webMethods Integration Server's web service descriptor: its target namespace and the service bound to each SOAP action.
package com.wm.app.b2b.server.ws;

import java.util.HashMap;
import java.util.Map;

public class WebServiceDescriptor
{
	private final String fTargetNamespace;
	private final Map<String, String> fBinders = new HashMap<String, String>();

	public WebServiceDescriptor(String targetNamespace)
	{
		fTargetNamespace = targetNamespace;
	}

	public void bind(String soapAction, String service)
	{
		fBinders.put(soapAction, service);
	}

	public String getTargetNamespace()
	{
		return fTargetNamespace;
	}

	/**
	 * The service bound to the SOAP action, or null.
	 */
	public String findBinder(String soapAction)
	{
		return fBinders.get(soapAction);
	}
}
