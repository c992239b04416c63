// Stand-in for the service bus's HTTP transport on the inbound side: it takes a request (plain or SOAP) to a proxy service and has the router manager process it.
package com.bea.wli.sb.transports.http;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.MessageContext;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.pipeline.RouterManager;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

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
	 * A request with a SOAPAction header is a SOAP message, its body the envelope.
	 * @return the proxy service's answer
	 */
	public String handleRequest(HttpInboundRequest request) throws InterruptedException, XmlException
	{
		MessageContext message = (request.getHeader("SOAPAction") == null) ? new MessageContext(request.getBody())
			: new MessageContext(XmlObject.Factory.parse(request.getBody()));
		return fRouterManager.processMessage(message, new RouterContext(fProxyService, message));
	}
}
