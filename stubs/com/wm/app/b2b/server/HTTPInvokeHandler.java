// Stands in for the webMethods Integration Server's HTTPInvokeHandler: handles an inbound HTTP request that invokes a service.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class HTTPInvokeHandler
{
	/**
	 * Runs the service on the request's pipeline; false if it failed.
	 */
	public boolean _process(ProtocolState state, IData pipeline, NSName service)
	{
		try
		{
			Service.doInvoke(service, pipeline);
			return true;
		}
		catch (ServiceException e)
		{
			System.out.println("Service " + service + " failed: " + e.getMessage());
			return false;
		}
	}
}
