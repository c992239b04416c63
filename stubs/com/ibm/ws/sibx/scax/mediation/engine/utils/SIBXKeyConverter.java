// Stand-in for the service bus's converter from a mediation flow key to the key of its request flow.
package com.ibm.ws.sibx.scax.mediation.engine.utils;

import com.ibm.wsspi.sibx.mediation.flow.MediationFlowKey;

public class SIBXKeyConverter
{
	/**
	 * The request flow's key: the same interface and operation as the flow's.
	 */
	public static MediationFlowKey getSIBXRequestFlowKey(MediationFlowKey key)
	{
		return new MediationFlowKey(key.getInterfaceName(), key.getOperationName());
	}
}
