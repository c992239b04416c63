// Stand-in for the portal engine's phase helper: the content node (page) the navigation selected
// for a request, kept as a request attribute.
package com.ibm.wps.engine.phases;

import javax.servlet.http.HttpServletRequest;

public class WPPhaseUtils
{
	private static final String kAttribute = WPPhaseUtils.class.getName() + ".selectedNode";

	public static void setSelectedContentNode(HttpServletRequest request, Object contentNode)
	{
		request.setAttribute(kAttribute, contentNode);
	}

	public static Object getSelectedContentNode(HttpServletRequest request)
	{
		return request.getAttribute(kAttribute);
	}
}
