// Stand-in for the service bus's key of a mediation flow: the interface and operation the flow serves.
package com.ibm.wsspi.sibx.mediation.flow;

public class MediationFlowKey
{
	private final String fInterfaceName;
	private final String fOperationName;

	public MediationFlowKey(String interfaceName, String operationName)
	{
		fInterfaceName = interfaceName;
		fOperationName = operationName;
	}

	public String getInterfaceName()
	{
		return fInterfaceName;
	}

	public String getOperationName()
	{
		return fOperationName;
	}
}
