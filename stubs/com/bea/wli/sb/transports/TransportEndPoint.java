// Stand-in for a service bus transport endpoint: the URIs a service is reached at, the service it belongs to, and whether it receives (inbound) or sends.
package com.bea.wli.sb.transports;

import java.net.URI;

import com.bea.wli.config.Ref;

public class TransportEndPoint
{
	private final Ref fServiceRef;
	private final URI[] fURIs;
	private final boolean fInbound;

	public TransportEndPoint(Ref serviceRef, URI[] uris, boolean inbound)
	{
		fServiceRef = serviceRef;
		fURIs = uris;
		fInbound = inbound;
	}

	public URI[] getURI()
	{
		return fURIs;
	}

	public Ref getServiceRef()
	{
		return fServiceRef;
	}

	public boolean isInbound()
	{
		return fInbound;
	}
}
