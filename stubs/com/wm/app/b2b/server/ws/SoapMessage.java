// Stands in for the webMethods Integration Server's SOAP message: a request or response with its body.
package com.wm.app.b2b.server.ws;

public class SoapMessage
{
	private final SoapBody fBody;

	public SoapMessage(SoapBody body)
	{
		fBody = body;
	}

	public SoapBody getSOAPBody()
	{
		return fBody;
	}
}
