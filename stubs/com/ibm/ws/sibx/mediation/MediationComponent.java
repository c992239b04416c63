// Stand-in for the service bus's mediation component: the module it is deployed in and its own name.
package com.ibm.ws.sibx.mediation;

public class MediationComponent
{
	private final String fModuleName;
	private final String fComponentName;

	public MediationComponent(String moduleName, String componentName)
	{
		fModuleName = moduleName;
		fComponentName = componentName;
	}

	public String getModuleName()
	{
		return fModuleName;
	}

	public String getComponentName()
	{
		return fComponentName;
	}
}
