// Stand-in for the service bus's base of outbound transport senders: the reference of the service a sender sends to.
package com.bea.wli.sb.transports;

import com.bea.wli.config.Ref;

public abstract class ATransportSender
{
	public abstract Ref getRef();
}
