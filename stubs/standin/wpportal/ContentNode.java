// Stand-in for the portal server's content node (a page): its object ID, its title per language
// and the portlet windows on it.
package standin.wpportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ibm.wps.datastore.id.ObjectIDBaseImpl;

public class ContentNode
{
	private final ObjectIDBaseImpl fObjectID;
	private final String fDefaultTitle;
	private final Map<String, String> fTitles = new HashMap<>();
	private final Map<String, PortletInvoker> fPortlets = new HashMap<>();
	private final List<PortletInvoker> fPortletOrder = new ArrayList<>();

	public ContentNode(ObjectIDBaseImpl objectID, String defaultTitle)
	{
		fObjectID = objectID;
		fDefaultTitle = defaultTitle;
	}

	public ContentNode addTitle(Locale locale, String title)
	{
		fTitles.put(locale.getLanguage(), title);
		return this;
	}

	public void addPortlet(String windowName, PortletInvoker invoker)
	{
		fPortlets.put(windowName, invoker);
		fPortletOrder.add(invoker);
	}

	public ObjectIDBaseImpl getObjectID()
	{
		return fObjectID;
	}

	/**
	 * The title in the locale's language, else the default title.
	 */
	public String getTitle(Locale locale)
	{
		String title = (locale == null) ? null : fTitles.get(locale.getLanguage());
		return (title == null) ? fDefaultTitle : title;
	}

	PortletInvoker getPortlet(String windowName)
	{
		return fPortlets.get(windowName);
	}

	List<PortletInvoker> getPortlets()
	{
		return fPortletOrder;
	}
}
