// Stands in for a BusinessWorks SOAP client and its service over HTTP: the request goes out with its headers, the service answers or faults.
package com.tibco.bw.soap;

public class SoapEndpoint
{
	/**
	 * The client side: sends the request to the service.
	 */
	public String send(SoapHttpRequest request)
	{
		return receive(request);
	}

	/**
	 * The service side: answers "ok:&lt;body&gt;", or faults on an empty body.
	 */
	public String receive(SoapHttpRequest request)
	{
		System.out.println("SOAP service received CorID=" + request.getHeader("CorID"));
		if (request.getBody().length() == 0)
			return fault(new FaultNode("Client: empty request"));
		return "ok:" + request.getBody();
	}

	/**
	 * Sends the fault back to the client.
	 */
	public String fault(FaultNode node)
	{
		return "fault:" + node.getStringValue();
	}
}
