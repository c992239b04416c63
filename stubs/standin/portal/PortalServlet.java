// Stand-in for the portal's servlet: it renders the desktop a request's path names; a path with
// a dot in it names a static file, which it serves as it is.
package standin.portal;

import java.util.HashMap;
import java.util.Map;

import weblogic.servlet.internal.ServletRequestImpl;

public class PortalServlet
{
	private final Map<String, Control> fDesktops = new HashMap<String, Control>();

	public void addDesktop(String path, Control desktop)
	{
		fDesktops.put(path, desktop);
	}

	public void service(ServletRequestImpl request, StringBuilder response)
	{
		String path = request.getPathInfo();
		if (path != null && path.indexOf('.') != -1)
		{
			response.append("static ").append(path).append('\n');
			return;
		}
		Control desktop = fDesktops.get(path);
		if (desktop == null)
			throw new IllegalArgumentException("no desktop at " + path);
		desktop.setContext(new PortalContext(request));
		try
		{
			desktop.render(response);
		}
		finally
		{
			desktop.setContext(null);
		}
	}
}
