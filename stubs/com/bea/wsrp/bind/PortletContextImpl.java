// Stand-in for the WSRP producer's portlet context of a markup request: the handle of the portlet
// asked for.
package com.bea.wsrp.bind;

public class PortletContextImpl
{
	private final String fPortletHandle;

	public PortletContextImpl(String portletHandle)
	{
		fPortletHandle = portletHandle;
	}

	public String getPortletHandle()
	{
		return fPortletHandle;
	}
}
