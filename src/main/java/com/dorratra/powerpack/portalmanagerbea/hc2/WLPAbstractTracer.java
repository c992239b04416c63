/*
 * Shared base for the portal tracers. It maps portal control objects to control types and reads
 * values from them by index through a MultiMethodCache built once from the parallel methodNames
 * and overrideClassName tables. It builds relationship-map names that place a control under its
 * parent book or page, where the book comes from the names cached in StructureInfo and a portlet's
 * page from ControlUtils. reportPrevBook and reportPrevPage substitute the cached names into
 * metric names and leave start times, and for pages a combined book-and-page name, in the
 * InvocationData under the kBook and kPage keys. getSimpleResult wraps the lookups so that a null
 * target, a null or empty result and an exception all yield the caller's default.
 */
package com.dorratra.powerpack.portalmanagerbea.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.powerpack.common.hc2.MultiMethodCache;
import com.dorratra.powerpack.common.hc2.PPAbstractTracer;
import com.dorratra.powerpack.portalmanagerbea.ControlUtils;
import com.dorratra.powerpack.portalmanagerbea.PortalUtils;
import com.dorratra.powerpack.portalmanagerbea.RelationshipMapException;
import com.dorratra.powerpack.portalmanagerbea.StructureInfo;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class which can be used as a base class for subclassing by tracers. 
 */
public abstract class WLPAbstractTracer extends PPAbstractTracer
{
	public static final String kstTracerName = "WLPAbstractTracer";
	/**
	 * These instance initializers run after the superclass constructor returns. They read the
	 * generatebusinesstransactionmetrics and generatecontextualmetrics parameters through
	 * calculateBooleanParameter, with defaults false and
	 * WilyTransactionStructure.fGenerateContextualMetrics.
	 */
	private final boolean kGenerateBusinessTransactionMetrics = calculateBooleanParameter(kGenerateBusinessTransactionMetricsKey, false);
	private final boolean kGenerateContextualMetrics = calculateBooleanParameter(kGenerateContextualMetricsKey,
																   WilyTransactionStructure.fGenerateContextualMetrics );
    private static final String kGenerateBusinessTransactionMetricsKey 	= "generatebusinesstransactionmetrics";
	private static final String kGenerateContextualMetricsKey			= "generatecontextualmetrics";
	private static final String kNumberOfStripesKey						= "numberofstripes";

	
    public static final String kstPlaceholder_RelationshipMapping_Label			= "{relationship_mapping_label}";
    public static final String kstPlaceholder_RelationshipMapping_Title			= "{relationship_mapping_title}";
    
    /**
     * Control type codes double as indexes into kstControlTypeString, so the codes and the array
     * order must stay in step.
     */
    public static final int kiControlType_Unknown	 						= 0;
    public static final int kiControlType_Book 								= 1;
    public static final int kiControlType_Page 								= 2;
    public static final int kiControlType_Portlet 							= 3;
    public static final int kiControlType_ProxyPortlet 	 					= 4;
    public static final int kiControlType_JavaPortlet 	 					= 5;
    
    /**
     * This value is computed per instance from the numberofstripes parameter and defaults to
     * WilyTransactionStructure.fTransactionStructureMetricsMaxLength.
     */
    private final int fMaxStructurePathLength = calculateIntegerParameter(kNumberOfStripesKey,
    										WilyTransactionStructure.fTransactionStructureMetricsMaxLength);

    /**
     * determineControlType compares the control's exact runtime class name with these, so
     * subclasses do not match.
     */
    public static final String kstClassName_Book = "com.bea.netuix.servlets.controls.page.Book";
    public static final String kstClassName_Page = "com.bea.netuix.servlets.controls.page.Page";
    public static final String kstClassName_Portlet = "com.bea.netuix.servlets.controls.portlet.Portlet";
    public static final String kstClassName_JavaPortlet = "com.bea.netuix.servlets.controls.portlet.JavaPortlet";
    public static final String kstClassName_ProxyPortlet = "com.bea.wsrp.consumer.controls.ProxyPortlet";
    
    protected static final String kstUnknownParent 		= "Unknown Parent";
    protected static final String kstPrettyName_Book 	= "Book";
    protected static final String kstPrettyName_Page 	= "Page";

    /**
     * This array is indexed by control type code: 0 gives "Unknown Control Type", 3 gives
     * "Portlet" and 5 gives "JavaPortlet".
     */
    protected static final String [] kstControlTypeString = new String [] {"Unknown Control Type",
    																		kstPrettyName_Book,
															    			kstPrettyName_Page,
    															   			"Portlet",
	   															   			"ProxyPortlet",
	   																		"JavaPortlet"};

    /**
     * reportPrevBook and reportPrevPage write these InvocationData keys. The time values are boxed
     * longs taken from StructureInfo and System.currentTimeMillis.
     */
    public static final String kBookPlusPageComponentName	= "BookPlusPageComponentName";
    public static final String kBookPrevTime				= "BookPrevTime";
    public static final String kBookCurrentTime				= "BookCurrentTime";
    public static final String kPagePrevTime				= "PagePrevTime";
    public static final String kPageCurrentTime				= "PageCurrentTime";
    
	// indexes into methodNames and overrideClassName
	static final int kiMethod_getMarkupPortUrl 				= 0;
	static final int kiMethod_getProducerHandle				= 1;
	static final int kiMethod_getPortletHandle 				= 2;
	static final int kiMethod_getRequestURL 				= 3;
	public  static final int kiMethod_getContext				= 4;
	public  static final int kiMethod_getServletRequest 		= 5;
	public  static final int kiMethod_getParent 				= 6;
	public  static final int kiMethod_getTitle 				= 7;
	public  static final int kiMethod_getDefinitionLabel = 8;
	public  static final int kiMethod_getContentUri 			= 9;
	public  static final int kiMethod_getRemoteHost 			= 10; 
	public  static final int kiMethod_getProducerInfo 			= 11;
	public  static final int kiMethod_getPortletContext 		= 12;
	/**
	 * Indexes 2 and 13 both name getPortletHandle in methodNames, and only the overrideClassName
	 * entry at 13 tells them apart.
	 */
	public  static final int kiMethod_getPortletHandleFromContext = 13;	
	public  static final int kiMethod_getWsdlUrl 				= 14;	// ProducerInfo
	public  static final int kiMethod_getParentBook 			= 15;
	public  static final int kiMethod_getParentPage 			= 16;
	public  static final int kiMethod_getBook					= 17;
	public  static final int kiMethod_getPathInfo				= 18;
	public  static final int kiMethod_isDesktopBook				= 19;
	
	/**
	 * There are twenty entries, one per kiMethod_ index. Inserting or reordering a name shifts
	 * every later index, and the change must be matched in overrideClassName and in the constants.
	 */
	public static final String [] methodNames = new String []{"getMarkupPortUrl",
															  "getProducerHandle",
															  "getPortletHandle",
															  "getRequestURL",
															  "getContext",
															  "getServletRequest",
															  "getParent",
															  "getTitle",
															  "getDefinitionLabel",
															  "getContentUri",
															  "getRemoteHost",
															  "getProducerInfo",
															  "getPortletContext",
															  "getPortletHandle",
															  "getWsdlUrl",
															  "getParentBook",
															  "getParentPage",
															  "getBook",
															  "getPathInfo",
															  "isDesktopBook"}; 

	// getPortletHandleFromContext is looked up on the portlet context interface
	public static final String [] overrideClassName = new String []{null,
				  													null,
				  													null,
				  													null,
				  													null,
				  													null,
																	null,
																	null,
																	null,
																	null,
																	null,
																	null,
																	null,
																	"com.bea.wsrp.model.IPortletContext",
																	null,
																	null,
																	null,
																	null,
																	null,
																	null
																	}; 

	static {
		// This runs once at class initialization, before any instance or static method of this
		// class is used. The cache is sized by methodNames.length, and both tables must have that
		// length.
		m_methodCache = new MultiMethodCache(methodNames.length, methodNames, overrideClassName);
	}
	
	/**
	 * This is a public static pass-through to PPAbstractTracer by kiMethod_ index. It adds no null
	 * or error handling, so, unlike getSimpleResult, it lets exceptions reach the caller.
	 */
	public static final Object getObjectResult(Object object, InvocationData invocationData, int iMethod)
	{
		return PPAbstractTracer.getObjectResult(object, invocationData, iMethod);
	}
	
	@Override
	public String getTracerName() 
	{
        return kstTracerName; 
    }
    
    public WLPAbstractTracer(final IAgent agent, AttributeListing attrList, ProbeIdentification probeId, final Object constructorParam) throws AgentNotAvailableException 
    {
        super(agent, attrList, probeId, constructorParam);
    }
    
    protected static final String getSimpleResult(Object object, int iMethod, String tstDefault, InvocationData invocationData, String stNameFormatterName )
    {
    	return getSimpleResult(object, iMethod, kEmptyObjectArray, tstDefault, invocationData, stNameFormatterName);
    }
    
    protected static final String getSimpleResult(Object object, int iMethod, Object[] aArgs, String tstDefault, InvocationData invocationData, String stNameFormatterName )
    {
    	// The method falls back to tstDefault for a null target, a null result, an empty toString
    	// or any exception. The default may itself be null, as PortalBlamePointTracer passes.
    	if (object == null) {
    		return tstDefault;
    	}
    	try {
    		Object objResult = getObjectResult(object, invocationData, iMethod);
    		if (objResult == null) {
    			return tstDefault;
    		}
    		String stResult = objResult.toString();
    		if (stResult == null || stResult.length() == 0) {
    			return tstDefault;
    		}
    		return stResult;
    	} catch (Exception e) {
    		// The error text names stNameFormatterName, the method from methodNames[iMethod] and
    		// the probed class and method. The stack trace is then printed and the default
    		// returned.
    		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
    		String classMethodName = pid.getProbeClassName()+" "+pid.getProbeMethodName();
    		AgentShim.handleError("Error: "+stNameFormatterName
    					+" a problem occurred while accessing "+methodNames[iMethod]+": "+classMethodName, e);
    		e.printStackTrace();
    		return tstDefault;
    	}
    }
         
    protected String reportPrevPage( String metricName, InvocationData invocationData )
    {
    	// Until StructureInfo holds a page name, the name comes back unchanged and no
    	// InvocationData keys are written.
    	if (StructureInfo.isPageNameSet() == false) {
    		return metricName;
    	}
    	String bookAndPageMetricName = metricName;
    	
    	// The label placeholder is checked first, and when it is present the title placeholder is
    	// left alone. For example, with book "Main" and page "Home",
    	// "X|{relationship_mapping_label}" returns "X|Page|Home" and stores
    	// "X|Book|Main|Page|Home" under kBookPlusPageComponentName.
    	if (metricName.indexOf(kstPlaceholder_RelationshipMapping_Label,0) >= 0) {
    		// replace the relationship map label place holders with cached page name
    		metricName = StringUtils.replace(metricName,
    										kstPlaceholder_RelationshipMapping_Label,
    										"Page|"+StructureInfo.getPageName());

    		bookAndPageMetricName = StringUtils.replace( bookAndPageMetricName,
    										kstPlaceholder_RelationshipMapping_Label,
    										"Book|"+StructureInfo.getBookName()
    										+'|'+kstPrettyName_Page
    										+'|'+StructureInfo.getPageName());
    		
    	} else 	if (metricName.indexOf(kstPlaceholder_RelationshipMapping_Title,0) >= 0) {

        	// replace the relationship map title place holders with cached page name
    		metricName = StringUtils.replace(metricName,
    										kstPlaceholder_RelationshipMapping_Title,
    										"Page|"+StructureInfo.getPageName());

    		bookAndPageMetricName = StringUtils.replace(bookAndPageMetricName,
    										kstPlaceholder_RelationshipMapping_Title,
    										"Book|"+StructureInfo.getBookName()
    										+'|'+kstPrettyName_Page
    										+'|'+StructureInfo.getPageName());
    		
    	}  else {
    		// no place holders to replace
    		return metricName;
    	}

		// save the Page start time
		long prevBookStartTime = StructureInfo.getPageStartTime();
		long currentBookTime = System.currentTimeMillis(); 
    	
		// The cached page start time and the current time are stored only when a placeholder was
		// replaced, because the no-placeholder branch returns earlier.
		invocationData.put(kPagePrevTime, prevBookStartTime);
		invocationData.put(kPageCurrentTime, currentBookTime);
		invocationData.put(kBookPlusPageComponentName, bookAndPageMetricName);
    	
    	return metricName;
    }

    protected String reportPrevBook( String metricName, InvocationData invocationData )
    {
    	// This follows the same pattern as reportPrevPage but for books. It needs a cached book
    	// name, checks the label placeholder before the title one and substitutes "Book|<book>".
    	// It writes the times under kBookPrevTime and kBookCurrentTime and stores no combined
    	// name.
    	if (StructureInfo.isBookNameSet() == false) {
    		return metricName;
    	}
    	
    	if (metricName.indexOf(kstPlaceholder_RelationshipMapping_Label,0) >= 0) {
    		// replace the relationship map label place holders with cached book name
    		metricName = StringUtils.replace(metricName,
    										kstPlaceholder_RelationshipMapping_Label,
    										"Book|"+StructureInfo.getBookName());
    	} else 	if (metricName.indexOf(kstPlaceholder_RelationshipMapping_Title,0) >= 0) {
    		// replace the relationship map title place holders with cached book name
    		metricName = StringUtils.replace(metricName,
    										kstPlaceholder_RelationshipMapping_Title,
    										"Book|"+StructureInfo.getBookName());
    	}  else {
    		// no place holders to replace
    		return metricName;
    	}
    	
		// save the Book start time
		long prevBookStartTime = StructureInfo.getBookStartTime();
		long currentBookTime = System.currentTimeMillis();
    	
		invocationData.put(kBookPrevTime, prevBookStartTime);
		invocationData.put(kBookCurrentTime, currentBookTime);
    	
    	return metricName;
    }
    
    protected int determineControlType(Object control)
    {
    	int iControlType = kiControlType_Unknown;
		// control must be non-null because getClass is called on it. Any class not listed,
		// subclasses included, yields kiControlType_Unknown (0).
		String controlClassName = control.getClass().getName();
		if (controlClassName.equals(kstClassName_Book)) {
			iControlType = kiControlType_Book;
		} else if (controlClassName.equals(kstClassName_Page)) {
			iControlType = kiControlType_Page;
		} else if (controlClassName.equals(kstClassName_Portlet)) {
			iControlType = kiControlType_Portlet;
		} else if (controlClassName.equals(kstClassName_JavaPortlet)) {
			iControlType = kiControlType_JavaPortlet;
		} else if (controlClassName.equals(kstClassName_ProxyPortlet)) {
			iControlType = kiControlType_ProxyPortlet;
		} 
		return iControlType;
    }

    protected String controlTypeToString(int controlType)
    {
    	// There is no range check: controlType must be 0 to 5, or the array access throws
    	// ArrayIndexOutOfBoundsException.
    	return kstControlTypeString[controlType];
    }

    protected String getParentLabel(int controlType, Object control, InvocationData invocationData)
    	throws RelationshipMapException
    {
    	// Books, and unknown types that match no case, keep kstUnknownParent.
    	String stParentLabel = kstUnknownParent;
    	switch (controlType) {
			case kiControlType_Book:
				break;
			case kiControlType_Page:
				// A page's parent is the cached book name. Without one the relationship cannot be
				// built, so RelationshipMapException is thrown.
				if (StructureInfo.isBookNameSet() == false){
					throw new RelationshipMapException();
				}
				stParentLabel = "Book|"+StructureInfo.getBookName();
				break;
			case kiControlType_Portlet:
			case kiControlType_ProxyPortlet:
			case kiControlType_JavaPortlet:
				// The cached page name only gates this branch, and the page name itself comes from
				// ControlUtils.getPageName on the control. A null result also throws, and for
				// example page "home" gives "Page|home".
				if (StructureInfo.isPageNameSet() == false){
					throw new RelationshipMapException(controlType, control, invocationData);
				}
				String pageName = ControlUtils.getPageName(control, invocationData, getTracerName());
				if (pageName == null) {
					throw new RelationshipMapException(controlType, control, invocationData);
				}
				stParentLabel = "Page|"+pageName;
				break;
    	}
    	return stParentLabel;
    }    

    protected String getParentTitle(int controlType, Object control, InvocationData invocationData)
		throws RelationshipMapException
	{
		// This mirrors getParentLabel, except that a portlet's parent comes from
		// ControlUtils.getPageTitle. A page's parent is still the cached book name.
		String stParentTitle = kstUnknownParent;
		switch (controlType) {
			case kiControlType_Book:
				break;
			case kiControlType_Page:
				if (StructureInfo.isBookNameSet() == false){
					throw new RelationshipMapException();
				}
				stParentTitle = "Book|"+StructureInfo.getBookName();
				break;
			case kiControlType_Portlet:
			case kiControlType_ProxyPortlet:
			case kiControlType_JavaPortlet:
				if (StructureInfo.isPageNameSet() == false){
					throw new RelationshipMapException(controlType, control, invocationData);
				}
				String pageName = ControlUtils.getPageTitle(control, invocationData, getTracerName());
				if (pageName == null) {
					throw new RelationshipMapException(controlType, control, invocationData);
				}
				stParentTitle = "Page|"+pageName;
				break;
		}
		return stParentTitle;
	}    

	protected String getRelationshipMapLabelString(Object control, InvocationData invocationData)
		throws RelationshipMapException
		{
			// The definition label is read and getParentLabel is called before the switch, so a
			// RelationshipMapException from the parent lookup propagates to the caller.
			int controlType = determineControlType(control);
			String stDefLabel = ControlUtils.getDefinitionLabel(control, invocationData, getTracerName());
			String stRelationshipMap = null;
			String stParentLabel = getParentLabel(controlType, control, invocationData);
			switch (controlType) {
				case kiControlType_Book:
					// nothing
					break;
				case kiControlType_Page:
				case kiControlType_Portlet:
				case kiControlType_ProxyPortlet:
				case kiControlType_JavaPortlet:
					// For example, a Portlet with definition label "news" on page "home" gives
					// "Page|home|Portlet|news". Books and unknown types return null.
					stRelationshipMap = stParentLabel
							+'|'
							+controlTypeToString(controlType)
							+'|'
							+stDefLabel;
					break;
			}
			return stRelationshipMap;
		}

	protected String getRelationshipMapTitleString(Object control, InvocationData invocationData)
		throws RelationshipMapException
		{
			int controlType = determineControlType(control);
			// This is the same assembly as for the label string, but it uses the control's title
			// and getParentTitle. For example, a Page titled "Welcome" in book "Main" gives
			// "Book|Main|Page|Welcome".
			String controlTitle = ControlUtils.getControlTitle(control, invocationData, getTracerName());
			String stRelationshipMap = null;
			String stParentTitle = getParentTitle(controlType, control, invocationData);
			switch (controlType) {
				case kiControlType_Book:
					// nothing
					break;
				case kiControlType_Page:
				case kiControlType_Portlet:
				case kiControlType_ProxyPortlet:
				case kiControlType_JavaPortlet:
					stRelationshipMap = stParentTitle
							+'|'
							+controlTypeToString(controlType)
							+'|'
							+controlTitle;
					break;
			}
			return stRelationshipMap;
		}

	protected boolean isDesktopBook(Object control, InvocationData invocationData, String driverName) {
		boolean desktopBook = false;
		// Only Book controls are queried. A null control, any other type or a non-Boolean result
		// gives false.
		if (control == null) {
			return desktopBook;
		}
		try {
    		if (determineControlType(control) == kiControlType_Book) {
    			Object result = getObjectResult(control, invocationData, kiMethod_isDesktopBook);
    			if (result instanceof Boolean) {
    				desktopBook = ((Boolean)result).booleanValue();
    			}	        		
    		}
		} catch (Exception e) {
            // simply log this exception
    		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
            String classMethodName = pid.getProbeClassName()+" "+pid.getProbeMethodName();
            // Errors go to the PortalUtils logger rather than to AgentShim, and the method still
            // returns false.
            PortalUtils.getLogger().error(PortalUtils.getModule(), "Error: "+driverName
    					+" a problem occurred while accessing "+methodNames[kiMethod_isDesktopBook]+": "+classMethodName, e);
            e.printStackTrace();
		}
		return desktopBook;
	}
}
