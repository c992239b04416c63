// Stand-in for a route node of a proxy service's pipeline: it sends the message to a business service through the transport manager and gives back the answer.
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.services.BusinessService;
import com.bea.wli.sb.transports.ServiceTransportSender;
import com.bea.wli.sb.transports.TransportManagerImpl;

public class RouteNode
{
	private final TransportManagerImpl fTransportManager;

	public RouteNode(TransportManagerImpl transportManager)
	{
		fTransportManager = transportManager;
	}

	public String route(MessageContext message, RouterContext context, String operation, Object options, BusinessService service)
		throws InterruptedException
	{
		ServiceTransportSender sender = new ServiceTransportSender();
		sender.init(message, service.getEndPoint());
		RouterCallback callback = new RouterCallback();
		callback.init(context);
		fTransportManager.sendMessageAsync(sender, callback);
		return callback.getResult();
	}
}
