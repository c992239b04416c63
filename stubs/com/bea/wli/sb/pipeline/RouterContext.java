// Stand-in for the service bus's router context: the proxy service a message came in to, and the message.
package com.bea.wli.sb.pipeline;

import com.bea.wli.config.Ref;

public class RouterContext
{
	private final Ref fServiceRef;
	private final MessageContext fMessageContext;

	public RouterContext(Ref serviceRef, MessageContext messageContext)
	{
		fServiceRef = serviceRef;
		fMessageContext = messageContext;
	}

	public Ref getServiceRef()
	{
		return fServiceRef;
	}

	public MessageContext getMessageContext()
	{
		return fMessageContext;
	}
}
