// Stands in for the webMethods Integration Server's HttpContext: an outbound HTTP request; connect() opens it and the request headers are then sent with it.
package com.wm.net;

public class HttpContext
{
	private final String fUrl;
	private final HttpHeader fRequestHeader = new HttpHeader();
	private boolean fConnected;

	public HttpContext(String url)
	{
		fUrl = url;
	}

	public void connect()
	{
		fConnected = true;
	}

	public void setRequestHeader(String name, String value)
	{
		fRequestHeader.addField(name, value);
	}

	/**
	 * The headers the request goes out with; only once it is connected.
	 */
	public HttpHeader getRequestHeader()
	{
		if (!fConnected)
			throw new IllegalStateException("not connected to " + fUrl);
		return fRequestHeader;
	}
}
