// Stand-in for the HTTP transport's outbound message: the request headers and payload sent to an endpoint, and the sending itself.
package com.bea.wli.sb.transports.http;

import java.net.URI;

import com.bea.wli.sb.pipeline.MessageContext;

import standin.alsb.IRemoteService;

public class HttpOutboundMessageContext
{
	private final URI fURI;
	private String fPayload;
	private final HttpRequestHeaders fHeaders = new HttpRequestHeaders();

	public HttpOutboundMessageContext(URI uri, String payload)
	{
		fURI = uri;
		fPayload = payload;
	}

	public HttpRequestHeaders getRequestHeaders()
	{
		return fHeaders;
	}

	/**
	 * Makes the request a SOAP request: the message's envelope, with its header as it is now, and
	 * the SOAPAction header.
	 */
	public void setSoapMessage(MessageContext message)
	{
		fHeaders.setHeader("SOAPAction", "\"\"");
		fPayload = message.getPayload();
	}

	/**
	 * Sends the request with the headers set on it; returns the answer or throws the error.
	 */
	public String send(IRemoteService network) throws Exception
	{
		return network.call(fURI, fHeaders, fPayload);
	}
}
