// Stand-in for the service bus's run-time form of a business service: the service an outbound route calls, with its endpoint.
package com.bea.wli.sb.services;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.transports.TransportEndPoint;

public class BusinessService
{
	private final TransportEndPoint fEndPoint;

	public BusinessService(TransportEndPoint endPoint)
	{
		fEndPoint = endPoint;
	}

	public boolean isProxy()
	{
		return false;
	}

	public Ref getRef()
	{
		return fEndPoint.getServiceRef();
	}

	public TransportEndPoint getEndPoint()
	{
		return fEndPoint;
	}
}
