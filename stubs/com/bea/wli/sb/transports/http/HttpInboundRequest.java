// Stand-in for an HTTP request that reaches a proxy service over the HTTP transport: its headers and body.
package com.bea.wli.sb.transports.http;

import java.util.HashMap;
import java.util.Map;

public class HttpInboundRequest
{
	private final Map<String, String> fHeaders = new HashMap<String, String>();
	private final String fBody;

	public HttpInboundRequest(Map<String, String> headers, String body)
	{
		fHeaders.putAll(headers);
		fBody = body;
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
