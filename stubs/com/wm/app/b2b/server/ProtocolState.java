// Stands in for the webMethods Integration Server's ProtocolState: the state of an inbound HTTP request, with its headers.
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

public class ProtocolState
{
	private final HttpHeader fRequestHeader;

	public ProtocolState(HttpHeader requestHeader)
	{
		fRequestHeader = requestHeader;
	}

	public HttpHeader getRequestHeader()
	{
		return fRequestHeader;
	}
}
