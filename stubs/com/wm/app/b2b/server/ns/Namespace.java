// Stands in for the webMethods Integration Server's Namespace: the web service descriptors by their namespace name.
package com.wm.app.b2b.server.ns;

import java.util.HashMap;
import java.util.Map;

import com.wm.app.b2b.server.ws.WebServiceDescriptor;
import com.wm.lang.ns.NSName;

public class Namespace
{
	private static final Map<String, WebServiceDescriptor> sDescriptors = new HashMap<String, WebServiceDescriptor>();

	public static synchronized void register(String name, WebServiceDescriptor descriptor)
	{
		sDescriptors.put(name, descriptor);
	}

	public static synchronized WebServiceDescriptor getWSDesc(NSName name)
	{
		return sDescriptors.get(name.getValue());
	}
}
