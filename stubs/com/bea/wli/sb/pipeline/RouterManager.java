// Stand-in for the service bus's router manager: it runs a proxy service's pipeline on a message, here one route node to its business service.
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.services.BusinessService;

public class RouterManager
{
	private final RouteNode fRouteNode;
	private final BusinessService fBusinessService;

	public RouterManager(RouteNode routeNode, BusinessService businessService)
	{
		fRouteNode = routeNode;
		fBusinessService = businessService;
	}

	public String processMessage(MessageContext message, RouterContext context) throws InterruptedException
	{
		return fRouteNode.route(message, context, "route", null, fBusinessService);
	}
}
