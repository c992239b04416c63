// Stand-in for the portal's per-request context of the control tree: it gives the controls the
// request being served.
package standin.portal;

import weblogic.servlet.internal.ServletRequestImpl;

public class PortalContext
{
	private final ServletRequestImpl fRequest;

	public PortalContext(ServletRequestImpl request)
	{
		fRequest = request;
	}

	public ServletRequestImpl getServletRequest()
	{
		return fRequest;
	}
}
