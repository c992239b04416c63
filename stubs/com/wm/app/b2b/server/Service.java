// Stands in for the webMethods Integration Server's Service: runs a registered service by its namespace name on a pipeline.
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class Service
{
	public interface Body
	{
		void run(IData pipeline) throws ServiceException;
	}

	private static final Map<String, Body> sServices = new HashMap<String, Body>();

	public static synchronized void register(String name, Body body)
	{
		sServices.put(name, body);
	}

	public static IData doInvoke(NSName name, IData pipeline) throws ServiceException
	{
		Body body;
		synchronized (Service.class)
		{
			body = sServices.get(name.getValue());
		}
		if (body == null)
			throw new ServiceException("no service " + name);
		body.run(pipeline);
		return pipeline;
	}
}
