// Stand-in for the service bus's callback of a route: it takes the business service's answer, or error, back to the proxy service that routed the message.
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.transports.TransportSendListener;

public class RouterCallback implements TransportSendListener
{
	private RouterContext _context;
	private String fResponse;
	private String fError;

	public void init(RouterContext context)
	{
		_context = context;
	}

	public void onReceiveResponse(MessageContext response)
	{
		fResponse = response.getPayload();
	}

	public void onError(MessageContext response, String errorCode, String errorMessage)
	{
		fError = errorCode + " " + errorMessage;
	}

	/**
	 * The answer for the proxy service's caller.
	 */
	public String getResult()
	{
		return (fError != null) ? _context.getServiceRef().getFullName() + " failed: " + fError : fResponse;
	}
}
