// Stand-in for the service bus's HTTP transport on the inbound side: it takes a request to a proxy service and has the router manager process it.
package com.bea.wli.sb.transports.http;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.MessageContext;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.pipeline.RouterManager;

public class HttpTransportProvider
{
	private final Ref fProxyService;
	private final RouterManager fRouterManager;

	public HttpTransportProvider(Ref proxyService, RouterManager routerManager)
	{
		fProxyService = proxyService;
		fRouterManager = routerManager;
	}

	/**
	 * @return the proxy service's answer
	 */
	public String handleRequest(HttpInboundRequest request) throws InterruptedException
	{
		MessageContext message = new MessageContext(request.getBody());
		return fRouterManager.processMessage(message, new RouterContext(fProxyService, message));
	}
}
