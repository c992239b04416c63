// Stand-in for the portal server's virtual portal mapping: the virtual portal a request was mapped
// to, kept as a request attribute.
package com.ibm.wps.services.vpmapping;

import javax.servlet.http.HttpServletRequest;

import com.ibm.wps.datastore.id.ObjectIDBaseImpl;

public class VirtualPortalIdentification
{
	private static final String kAttribute = VirtualPortalIdentification.class.getName();

	public static void setVirtualPortalID(HttpServletRequest request, ObjectIDBaseImpl id)
	{
		request.setAttribute(kAttribute, id);
	}

	public static boolean isVirtualPortalIDSet(HttpServletRequest request)
	{
		return request.getAttribute(kAttribute) != null;
	}

	public static ObjectIDBaseImpl getVirtualPortalID(HttpServletRequest request)
	{
		return (ObjectIDBaseImpl) request.getAttribute(kAttribute);
	}
}
