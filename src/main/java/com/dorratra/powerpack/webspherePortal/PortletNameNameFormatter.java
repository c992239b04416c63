package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webspherePortal.utils.PortletNameCacheHashMap;
import com.dorratra.util.StringUtils;

import java.util.Map;

public class PortletNameNameFormatter implements INameFormatter {

	private static final String kPortletNamePlaceHolder = "{PortletName}";
	
	private static final String kUnknownRemotePortlet = "*Unknown Portlet";

	protected static Map hashMap;

	public PortletNameNameFormatter() 
	{
	  // The map field is static, so each construction reassigns it for all instances.
	  hashMap = PortletNameCacheHashMap.instance();
	}


	public PortletNameNameFormatter(IAgent agent) 
	{
	  hashMap = PortletNameCacheHashMap.instance();
	}


	private String getPortletName(Object invokerObject) 
	{
		String portletName = null;
			portletName = (String)hashMap.get(invokerObject);
		if(portletName != null)
		   return portletName;
		else
		   return null;
	}   

	/**
	 * Replace the portlet name placeholder in an incoming name with the cached portlet name
	 * 
	 * @param nameOfCreator The name to format
	 * @param invocationData The InvocationData structure for this call.
	 * 
	 * @return The formatted name, or null if there is no placeholder or no cached portlet name
	 */
	public final String INameFormatter_format(String nameOfCreator, InvocationData invocationData) 
	{
		if (nameOfCreator == null)
			return null;

		String nameToUse = nameOfCreator;

		Object invokerObject = invocationData.getInvocationObject();

		//replace the portlet name in the string with the value from the hashmap

		if ((nameToUse.indexOf(kPortletNamePlaceHolder, 0) >= 0) && (getPortletName(invokerObject) != null))
		{

			// The portlet name is looked up twice, in the test above and here. For example,
			// "Portlets|{PortletName}" with a cached "News" becomes "Portlets|News".
			nameToUse = StringUtils.replace(nameToUse, kPortletNamePlaceHolder, getPortletName(invokerObject));
		}

		else
		{
			// Returns null both when the placeholder is absent and when no portlet name is cached,
			// so callers must treat null as "no name".
			return null;
		}

		return nameToUse;
	}
}
