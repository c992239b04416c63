// Stands in for a SOAP fault on the webMethods Integration Server: the fault string.
package com.wm.app.b2b.server.ws;

public class SoapFault
{
	private final String fFaultString;

	public SoapFault(String faultString)
	{
		fFaultString = faultString;
	}

	public String getFaultString()
	{
		return fFaultString;
	}
}
