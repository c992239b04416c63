// Stand-in for the service bus's transport manager: it sends an outbound message over HTTP and hands the answer, or the error, to the listener on the transport's own thread.
package com.bea.wli.sb.transports;

import com.bea.wli.sb.pipeline.MessageContext;
import com.bea.wli.sb.transports.http.HttpOutboundMessageContext;

import standin.alsb.IRemoteService;

public class TransportManagerImpl
{
	private final IRemoteService fNetwork;

	public TransportManagerImpl(IRemoteService network)
	{
		fNetwork = network;
	}

	/**
	 * Sends to the sender's first URI, a message with a SOAP header as a SOAP request; waits for the
	 * listener to have the answer.
	 */
	public void sendMessageAsync(ServiceTransportSender sender, final TransportSendListener listener) throws InterruptedException
	{
		final HttpOutboundMessageContext request = new HttpOutboundMessageContext(sender.getEndPoint().getURI()[0], sender.getMessage().getPayload());
		if (sender.getMessage().getHeader() != null)
			request.setSoapMessage(sender.getMessage());
		request.getRequestHeaders().setHeader("Content-Type", "text/xml");
		Thread responder = new Thread("transport response")
		{
			public void run()
			{
				try
				{
					listener.onReceiveResponse(new MessageContext(request.send(fNetwork)));
				}
				catch (Exception e)
				{
					listener.onError(new MessageContext(String.valueOf(e.getMessage())), "BEA-380000", String.valueOf(e.getMessage()));
				}
			}
		};
		responder.start();
		// Unlike the service bus's own sendMessageAsync, which returns before the answer arrives,
		// this joins the responder thread, so the listener has already been called on return.
		responder.join();
	}
}
