// Stand-in for the service bus's message context: the message a pipeline works on.
package com.bea.wli.sb.pipeline;

public class MessageContext
{
	private final String fPayload;

	public MessageContext(String payload)
	{
		fPayload = payload;
	}

	public String getPayload()
	{
		return fPayload;
	}
}
