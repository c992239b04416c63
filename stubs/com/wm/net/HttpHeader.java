// Stands in for the webMethods Integration Server's HttpHeader: the header fields of an HTTP request.
package com.wm.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeader
{
	private final Map<String, String> fFields = new LinkedHashMap<String, String>();

	public void addField(String name, String value)
	{
		fFields.put(name, value);
	}

	public String getFieldValue(String name)
	{
		return fFields.get(name);
	}
}
