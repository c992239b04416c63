package com.dorratra.powerpack.portalmanagerbea;

/**
 * Per-thread book and page names with their start times, reached through static methods that use
 * one shared instance.
 */
final public class StructureInfo
{
    // Per-thread book and page information
    private ThreadLocal structureInfo = new ThreadLocal()
    {
    	// Override this method so we can set a default value
        @Override
        public Object initialValue()
        {
            return new InnerStructureInfo();
        }
    };

    /**
     * The book and page name information stored here.
     */
    private static class InnerStructureInfo
    {
        private String m_stBookName;
    	private String m_stPageName;
        private long m_lBookStartTime;
        private long m_lPageStartTime;

    	public InnerStructureInfo()
    	{
    		m_stBookName = null;
    		m_stPageName = null;
    		// -1 marks a start time that was never set; the getters return it unchanged.
    		m_lBookStartTime = -1;
    		m_lPageStartTime = -1;
    	}
    }

    /**
     * The single instance, created on first use.
     */
    private static StructureInfo m_singleton = null;

    /**
     * Private constructor for Singleton.
     *
     */
    private StructureInfo()
    {
        super();
    }
    
    /**
     * Gets the single instance, creating it if it does not exist yet.
     *
     * @return the StructureInfo instance.
     */
    public static StructureInfo getInstance()
    {
        if ( m_singleton == null )
        {
            m_singleton = new StructureInfo();
        }
        return m_singleton;
    }
    
    private InnerStructureInfo getInnerInfo()
    {
    	InnerStructureInfo innerInfo = (InnerStructureInfo)structureInfo.get();
    	return innerInfo;
    }
    
    private void clearInnerInfo()
    {
    	InnerStructureInfo innerInfo = getInnerInfo();
    	innerInfo.m_stBookName = null;
    	innerInfo.m_stPageName = null;
		// Restores the constructor defaults, so isBookNameSet and isPageNameSet report false
		// again.
		innerInfo.m_lBookStartTime = -1;
		innerInfo.m_lPageStartTime = -1;
    }
        
	/**
	 * Retrieves the bookname for this request.
	 * @return bookname string
	 */
	public static String getBookName()
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
    	String result = innerInfo.m_stBookName;
    	if (result == null)
    	{
    		// Null is reported as a fixed label. Use isBookNameSet to tell an unset name from a
    		// book that really has this label.
    		result = "Unknown Definition Label";
    	}
		return result;
	}

	/**
	 * Returns whether the book name has been set.
	 * @return true if the book name is set
	 */
	public static boolean isBookNameSet()
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
    	if (innerInfo.m_stBookName != null)
    	{
    		return true;
    	}
		return false;
	}

	/**
	 * Returns whether the page name has been set.
	 * @return true if the page name is set
	 */
	public static boolean isPageNameSet()
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
    	if (innerInfo.m_stPageName != null)
    	{
    		return true;
    	}
		return false;
	}
	
	/**
	 * Retrieves the bookname startTime for this request.
	 * @return bookname startTime
	 */
	public static long getBookStartTime()
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.m_lBookStartTime;
	}
        
	/**
	 * Retrieves the pagename for this request.
	 * @return page name string
	 */
	public static String getPageName()
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
    	String result = innerInfo.m_stPageName;
    	if (result == null)
    	{
    		result = "Unknown Definition Label";
    	}
		return result;
	}

	/**
	 * Retrieves the pagename startTime for this request.
	 * @return pagename startTime
	 */
	public static long getPageStartTime()
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
		return innerInfo.m_lPageStartTime;
	}
        	
	/**
	 * Sets the bookname for this request.
	 * @param bookname the bookname
	 * @param startTime the startTime
	 */
	public static void setBookName(String bookname, long startTime)
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
    	innerInfo.m_stBookName = bookname;
    	// Name and time are always replaced together. Passing a null name makes isBookNameSet
    	// false while the given start time is still stored.
    	innerInfo.m_lBookStartTime = startTime;
	}

	/**
	 * Sets the pagename for this request. 
	 * @param pagename the pagename
     * @param startTime the startTime
	 */
	public static void setPageName(String pagename, long startTime)
	{
    	InnerStructureInfo innerInfo = getInstance().getInnerInfo();
    	innerInfo.m_stPageName = pagename;
    	innerInfo.m_lPageStartTime = startTime;
	}
       
	/**
	 * Clear all structure information before freeing the thread to the
	 * pool.
	 */
	public static void clearStructureInfo()
	{
		// Must run before the thread goes back to the pool, or the next request on it inherits
		// these names and times.
		getInstance().clearInnerInfo();
	}
    
    
}
