// Stands in for the HTTP request that carries a BusinessWorks SOAP call: its headers travel with it.
package com.tibco.bw.soap;

import java.util.HashMap;
import java.util.Map;

public class SoapHttpRequest
{
	private final Map<String, String> fHeaders = new HashMap<String, String>();
	private final String fBody;

	public SoapHttpRequest(String body)
	{
		fBody = body;
	}

	public void addRequestHeader(String name, String value)
	{
		fHeaders.put(name, value);
	}

	public String getHeader(String name)
	{
		return fHeaders.get(name);
	}

	public String getBody()
	{
		return fBody;
	}
}
