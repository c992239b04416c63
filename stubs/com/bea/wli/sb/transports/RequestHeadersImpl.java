// Stand-in for the service bus's transport request headers: named values sent with an outbound request.
package com.bea.wli.sb.transports;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestHeadersImpl
{
	private final Map<String, Object> fHeaders = new LinkedHashMap<String, Object>();

	public void setHeader(String name, Object value)
	{
		fHeaders.put(name, value);
	}

	public Object getHeader(String name)
	{
		return fHeaders.get(name);
	}
}
