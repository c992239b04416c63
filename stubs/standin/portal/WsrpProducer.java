// Stand-in for a remote WSRP producer: its servlet takes the consumer's markup request and its
// markup service renders the portlet the request's portlet context names.
package standin.portal;

import java.util.HashMap;
import java.util.Map;

import com.bea.wsrp.bind.PortletContextImpl;

import weblogic.servlet.internal.ServletRequestImpl;

public class WsrpProducer
{
	private final Map<String, String> fPortlets = new HashMap<String, String>();

	/**
	 * Offers the portlet under handle; its markup is the text given.
	 */
	public void offer(String handle, String text)
	{
		fPortlets.put(handle, text);
	}

	/**
	 * Serves a markup request that came over the wire; its body is the handle of the portlet asked
	 * for.
	 */
	public void service(String body, ServletRequestImpl request, StringBuilder response)
	{
		if (!request.getRequestURL().toString().endsWith("/markup"))
			throw new IllegalArgumentException("no such port: " + request.getRequestURL());
		response.append(getMarkup(request.getRemoteHost(), "user", "en", "view", new PortletContextImpl(body.trim())));
	}

	public String getMarkup(String registrationHandle, String userContext, String locale, String mode,
		PortletContextImpl portletContext)
	{
		String text = fPortlets.get(portletContext.getPortletHandle());
		if (text == null)
			throw new IllegalArgumentException("no portlet " + portletContext.getPortletHandle());
		return text + " for " + registrationHandle + " (" + mode + ", " + locale + ")";
	}
}
