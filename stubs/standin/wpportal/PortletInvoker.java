// Stand-in for the portlet container's invoker of one portlet window: loads the portlet's
// definition and calls the portlet's action and render.
package standin.wpportal;

import javax.servlet.http.HttpServletRequest;

public class PortletInvoker
{
	private final Portlet fPortlet;
	private PortletDefinition fDefinition;

	public PortletInvoker(Portlet portlet)
	{
		fPortlet = portlet;
	}

	public void load(PortletDefinition definition)
	{
		fDefinition = definition;
	}

	public void action(HttpServletRequest request)
	{
		fPortlet.processAction(request);
	}

	public void render(HttpServletRequest request, StringBuilder out)
	{
		out.append("  [").append(fDefinition.getName()).append("] ");
		fPortlet.render(request, out);
		out.append('\n');
	}
}
