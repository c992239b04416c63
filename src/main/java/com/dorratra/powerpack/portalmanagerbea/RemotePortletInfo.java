package com.dorratra.powerpack.portalmanagerbea;

/**
 * Used to get info about remote (WSRP) portlet tracers. Variable info is stored in ThreadLocal storage
 * to ensure that it is thread-safe.
 */
public final class RemotePortletInfo
{
    /**
     * Each thread gets its own InnerPortletInfo on its first get, so values set in one request
     * thread are not visible to another. On a pooled thread, the values persist until
     * clearPortletInfo resets them.
     */
    private ThreadLocal portletInfo = new ThreadLocal()
    {
    	// Override this method so we can set a default value
        @Override
        public Object initialValue()
        {
            return new InnerPortletInfo();
        }
    };
    
    /**
     * The portlet handle, producer URL, producer handle and consumer host of the current request.
     */
    private static class InnerPortletInfo
    {
        private String m_portletHandle;
        private String m_producerUrl;
        private String m_producerHandle;
        private String m_consumerHost;
    }
    
    /**
     * The single instance, created on first use.
     */
    private static RemotePortletInfo m_singleton = null;

    /**
     * Private constructor for Singleton.
     *
     */
    private RemotePortletInfo()
    {
        super();
    }
    
    /**
     * Gets the single instance, creating it if it does not exist yet.
     *
     * @return the RemotePortletInfo instance.
     */
    public static RemotePortletInfo getInstance()
    {
        if ( m_singleton == null )
        {
            m_singleton = new RemotePortletInfo();
        }
        return m_singleton;
    }
    
    private InnerPortletInfo getInnerInfo()
    {
    	InnerPortletInfo innerInfo = (InnerPortletInfo)portletInfo.get();
    	return innerInfo;
    }
    
    /**
     * Nulls the fields of the current thread's object rather than removing it, so later calls on
     * this thread reuse the same InnerPortletInfo.
     */
    private void clearInnerInfo()
    {
    	InnerPortletInfo innerInfo = getInnerInfo();
    	innerInfo.m_portletHandle = null;
    	innerInfo.m_producerUrl = null;
    	innerInfo.m_producerHandle = null;
    	innerInfo.m_consumerHost = null;
    }
    
	/**
	 * Retrieves the portlet handle for this request.
	 * @return portlet handle
	 */
	public static String getPortletHandle()
	{
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	// Null until a setter has run on this thread since the last clear; unlike StructureInfo,
    	// no default text is substituted.
    	return innerInfo.m_portletHandle;
	}

	/**
	 * Retrieves the remote producer URL for this request.
	 * @return remote URL
	 */
	public static String getProducerUrl()
	{
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	return innerInfo.m_producerUrl;
	}
	
	/**
	 * Retrieves the remote producer handle for this request.
	 * @return remote producer handle
	 */
	public static String getProducerHandle()
	{
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	return innerInfo.m_producerHandle;
	}
	
	/**
	 * Set only by setConsumerHost; setRemotePortletInfo and setProducerInfo leave it unchanged.
	 */
	public static String getConsumerHost() {
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	return innerInfo.m_consumerHost;
	}
	
	/**
	 * Sets the portlet handle for this request. 
	 * @param portletHandle the portlet handle
	 */
	public static void setPortletHandle(String portletHandle)
	{
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	innerInfo.m_portletHandle = portletHandle;
	}
    
	/**
	 * Sets the remote producer info for this request. 
	 * @param producerUrl the remote URL
	 * @param producerHandle the remote producer handle
	 */
	public static void setProducerInfo(String producerUrl,String producerHandle)
	{
    	// Only the URL and producer handle change; the portlet handle and consumer host keep their
    	// current values.
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	innerInfo.m_producerUrl = producerUrl;
    	innerInfo.m_producerHandle = producerHandle;
	}

	/**
	 * Sets the remote producer URL for this request.
	 * @param producerUrl the remote URL
	 */
	public static void setProducerUrl(String producerUrl)
	{
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	innerInfo.m_producerUrl = producerUrl;
	}

	/**
	 * Sets all the remote portlet info for this request. It's best to use this
	 * set method so that everything is set all at once.
	 * @param portletHandle the remote portlet handle
	 * @param producerUrl the remote producer URL
	 * @param producerHandle the remote producer Handle
	 */
	public static void setRemotePortletInfo(String portletHandle, String producerUrl,String producerHandle)
	{
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	innerInfo.m_portletHandle = portletHandle;
    	innerInfo.m_producerUrl = producerUrl;
    	innerInfo.m_producerHandle = producerHandle;
	}
	
	/**
	 * Sets the remote consumer host name for this request.
	 * @param consumerHost the remote consumer host name.
	 */
	public static void setConsumerHost(String consumerHost)
	{
    	InnerPortletInfo innerInfo = getInstance().getInnerInfo();
    	innerInfo.m_consumerHost = consumerHost;
	}

	/**
	 * Clear all portlet information before freeing the thread to the
	 * pool.
	 */
	public static void clearPortletInfo()
	{
		// Call at the end of each request; otherwise the next request on the same pooled thread
		// sees the previous request's values.
		getInstance().clearInnerInfo();
	}
	
    
    
}
