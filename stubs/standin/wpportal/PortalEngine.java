// Stand-in for the portal engine: maps a request's path to a virtual portal and a page, then runs
// the action a request asks for (and the click-to-action deliveries it causes) and renders the page.
package standin.wpportal;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.ibm.wps.datastore.id.ObjectIDBaseImpl;
import com.ibm.wps.engine.phases.WPPhaseUtils;
import com.ibm.wps.services.vpmapping.VirtualPortalIdentification;

public class PortalEngine
{
	private static final String kActionParameter = "action";

	private final C2ABroker fBroker;
	private final Map<String, ObjectIDBaseImpl> fVirtualPortals = new HashMap<>();
	private final Map<String, ContentNode> fPages = new HashMap<>();

	public PortalEngine(C2ABroker broker)
	{
		fBroker = broker;
	}

	public void addVirtualPortal(String urlContext, ObjectIDBaseImpl id)
	{
		fVirtualPortals.put(urlContext, id);
	}

	public void addPage(String urlName, ContentNode page)
	{
		fPages.put(urlName, page);
	}

	/**
	 * Path info "/[virtual portal context/]page"; an unknown page answers "404".
	 */
	public void service(HttpServletRequest request, StringBuilder response)
	{
		String[] segments = request.getPathInfo().substring(1).split("/");
		int next = 0;
		ObjectIDBaseImpl virtualPortal = fVirtualPortals.get(segments[0]);
		if (virtualPortal != null)
		{
			VirtualPortalIdentification.setVirtualPortalID(request, virtualPortal);
			next = 1;
		}
		ContentNode page = (next < segments.length) ? fPages.get(segments[next]) : null;
		if (page == null)
		{
			response.append("404 ").append(request.getPathInfo()).append('\n');
			return;
		}
		WPPhaseUtils.setSelectedContentNode(request, page);
		processRequest(request, response);
	}

	public void processRequest(HttpServletRequest request, StringBuilder response)
	{
		ContentNode page = (ContentNode) WPPhaseUtils.getSelectedContentNode(request);
		String window = request.getParameter(kActionParameter);
		if (window != null)
		{
			PortletInvoker invoker = page.getPortlet(window);
			if (invoker != null)
			{
				invoker.action(request);
				fBroker.deliver(request);
			}
		}
		response.append(page.getTitle(request.getLocale())).append('\n');
		for (PortletInvoker invoker : page.getPortlets())
			invoker.render(request, response);
	}
}
