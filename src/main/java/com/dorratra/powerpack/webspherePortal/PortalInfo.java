package com.dorratra.powerpack.webspherePortal;

/**
 * Holds request-scoped values that tracers share. All static accessors go through one instance,
 * and its ThreadLocal gives each thread its own InnerPageInfo, so a value set on one thread is
 * never seen on another.
 */
public class PortalInfo {


	private static PortalInfo m_singleton = null;

	/**
	 * Get the singleton instance of this class
	 */
	public static PortalInfo getInstance() {
		if(m_singleton==null) {
			m_singleton = new PortalInfo();
		}
		return m_singleton;
	}

	// Private constructor to ensure that no other
	// classes are able to create instances of this class.
	private PortalInfo() {}


	// Create a new InnerPageInfo when first accessed in a thread!
	private ThreadLocal portletInfo = new ThreadLocal() { 
		// Runs on the first get() in each thread, so getInnerInfo() never returns null. Fields
		// start as null, false and -1.
		public Object initialValue() { 
			return new InnerPageInfo(); 
		} 
	}; 

	private InnerPageInfo getInnerInfo() {
		InnerPageInfo i = (InnerPageInfo) portletInfo.get(); 
		return i;
	}


	@SuppressWarnings("synthetic-access")
	private void clearInnerInfo() {
		// Resets every field to its initial value. The holder object itself stays attached to the
		// thread and is reused for the next request.
		InnerPageInfo i = getInnerInfo();
		i.m_pageTitle = null;
		i.m_httpReq = null;

		i.m_lastPortletName = null;
		i.m_currentPortletName = null;

		i.m_c2a_source = null;
		i.m_c2a_target = null;
		i.m_c2a_inLegacyTarget = false;

		// -1 marks "no start time", matching the field defaults and the resetStartTime and
		// resetPortletStartTime methods.
		i.m_StartTime  = -1;
		i.m_PortletStartTime = -1;
		
		i.m_url = null;
	}


	/**
	 * Inner class to hold the request specific information
	 *
	 */
	private static class InnerPageInfo {
		private String m_pageTitle;
		private Object m_httpReq;

		private String m_lastPortletName;
		private String m_currentPortletName;

		private String m_c2a_source;
		private String m_c2a_target;
		private boolean m_c2a_inLegacyTarget;

		/**
		 * -1 means not set. Callers that read a start time have to check for it before computing
		 * an elapsed time.
		 */
		private long m_StartTime = -1;
		private long m_PortletStartTime = -1;

		private String m_url;

	}


	/**
	 * @return Returns the pageTitle.
	 */
	public static String getPageTitle() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_pageTitle;
	}

	/**
	 * @param pageTitle The pageTitle to set.
	 */
	public static void setPageTitle(String pageTitle) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_pageTitle = pageTitle;
	}

	/**
	 * @return Returns the httpReq.
	 */
	public static Object getHttpReq() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_httpReq;
	}

	/**
	 * @param httpReq The httpReq to set.
	 */
	public static void setHttpReq(Object httpReq) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_httpReq = httpReq;
	}

	/**
	 * @return Returns the currentPortletName.
	 */
	public static String getCurrentPortletName() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_currentPortletName;
	}

	/**
	 * @param porletname The currentPortletName to set.
	 */
	public static void setCurrentPortletName(String porletname) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_currentPortletName = porletname;
	}


	/**
	 * @return Returns the lastPortletName.
	 */
	public static String getLastPortletName() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_lastPortletName;
	}

	/**
	 * @param porletname The lastPortletName to set.
	 */
	public static void setLastPortletName(String porletname) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_lastPortletName = porletname;
	}


	/**
	 * @return Returns the C2A Source Portlet name.
	 */
	public static String getC2Asource() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_c2a_source;
	}

	/**
	 * @param porletname The C2A source porletname to set.
	 */
	public static void setC2Asource(String porletname) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_c2a_source = porletname;
	}


	/**
	 * @return Returns the C2A Target Portlet name.
	 */
	public static String getC2Atarget() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_c2a_target;
	}

	/**
	 * @param porletname The C2A target porletname to set.
	 */
	public static void setC2Atarget(String porletname) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_c2a_target = porletname;
	}


	/**
	 * @return Returns the startTime
	 */
	public static long getStartTime() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_StartTime;
	}
	/**
	 * @param startTime The startTime to set.
	 */
	public static void setStartTime(long startTime) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_StartTime = startTime;
	}
	/**
	 * reset start time
	 */
	public static void resetStartTime() {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_StartTime = -1;
	}


	/**
	 * @return Returns the portlet startTime
	 */
	public static long getPortletStartTime() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_PortletStartTime;
	}
	/**
	 * @param startTime The portlet startTime to set.
	 */
	public static void setPortletStartTime(long startTime) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_PortletStartTime = startTime;
	}
	/**
	 * reset portlet start time
	 */
	public static void resetPortletStartTime() {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_PortletStartTime = -1;
	}

	/**
	 * @param value Whether a C2A legacy target is being processed.
	 */
	public static void setC2AInLegacyTarget(boolean value) {
		InnerPageInfo i = getInstance().getInnerInfo();
		i.m_c2a_inLegacyTarget = value;
	}

	/**
	 * @return Returns whether a C2A legacy target is being processed.
	 */
	public static boolean isC2AInLegacyTarget() {
		InnerPageInfo i = getInstance().getInnerInfo();
		return i.m_c2a_inLegacyTarget;
	}

	/**
	 * Clears everything for the current thread, not only the page title. Portlet names, C2A state,
	 * start times and the URL title are reset too.
	 */
	public static void clearInfo() {
		getInstance().clearInnerInfo();
	}
	
	
	
	/**
	 * Holds the URL title that PortalURLTracer sets, either "Portal" or "Virtual Portal|<name>".
	 */
	public static void setURL(String URL) {
	  InnerPageInfo i = getInstance().getInnerInfo();
	  i.m_url = URL;
	}
	
	public static String getURL()  {
	  InnerPageInfo i = getInstance().getInnerInfo();
	  return i.m_url;
	}


}
