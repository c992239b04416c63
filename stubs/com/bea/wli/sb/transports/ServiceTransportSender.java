// Stand-in for the service bus's sender of an outbound message to a service endpoint: it holds the message and the endpoint it goes to.
package com.bea.wli.sb.transports;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.MessageContext;

public class ServiceTransportSender extends ATransportSender
{
	private MessageContext fMessage;
	private TransportEndPoint fEndPoint;

	public void init(MessageContext message, TransportEndPoint endPoint)
	{
		fMessage = message;
		fEndPoint = endPoint;
	}

	public MessageContext getMessage()
	{
		return fMessage;
	}

	public TransportEndPoint getEndPoint()
	{
		return fEndPoint;
	}

	/**
	 * The service of the endpoint.
	 */
	public Ref getRef()
	{
		return fEndPoint.getServiceRef();
	}
}
