package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.common.MultiMethodCache;
import com.dorratra.powerpack.common.PPAbstractTracer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * WLPAbstractTracer.java
 *
 * This class is used as a base class for WebLogic Portal related tracers, to provide
 * a more convenient way of supporting placeholder substitution for commonly-occurring
 * context sensitive metric identification naming tokens.
 *
 */
public abstract class WLPAbstractTracer extends PPAbstractTracer
{
  /** the name we use to register this tracer */
  public static final String kstTracerName = "WLPAbstractTracer";

  // =========================
  // == placeholder tokens ==
  // =========================

  public static final String kstPlaceholder_RelationshipMapping_Label =
                                "{relationship_mapping_label}";
  /**
   * Each placeholder may appear in a metric name. reportPrevPage and reportPrevBook use only the
   * first kind found, and the label token wins when both are present.
   */
  public static final String kstPlaceholder_RelationshipMapping_Title =
                                "{relationship_mapping_title}";

  // ============================
  // == control type constants ==
  // ============================

  public static final int kiControlType_Unknown = 0;
  /**
   * Values 0 to 5 index kstControlTypeString, so a new type needs an entry there at the same
   * position.
   */
  public static final int kiControlType_Book  = 1;
  public static final int kiControlType_Page  = 2;
  public static final int kiControlType_Portlet  = 3;
  public static final int kiControlType_ProxyPortlet  = 4;
  public static final int kiControlType_JavaPortlet  = 5;

  /**
   * These names are compared for exact equality in determineControlType. A subclass or any other
   * class resolves to kiControlType_Unknown.
   */
  public static final String kstClassName_Book = 
    "com.bea.netuix.servlets.controls.page.Book";
  public static final String kstClassName_Page = 
    "com.bea.netuix.servlets.controls.page.Page";
  public static final String kstClassName_Portlet =
    "com.bea.netuix.servlets.controls.portlet.Portlet";
  public static final String kstClassName_JavaPortlet =
    "com.bea.netuix.servlets.controls.portlet.JavaPortlet";
  public static final String kstClassName_ProxyPortlet =
    "com.bea.wsrp.consumer.controls.ProxyPortlet";

  /**
   * This is the parent returned for books and for any control type without a case in
   * getParentLabel or getParentTitle.
   */
  protected static final String kstUnknownParent = "Unknown Parent";
  /**
   * Pretty names form the first segment of each pair in a relationship path such as
   * Book|Main|Page|Home.
   */
  protected static final String kstPrettyName_Book = "Book";
  protected static final String kstPrettyName_Page = "Page";

  // indexed by the kiControlType constants
  protected static final String [] kstControlTypeString =
  {
  	"Unknown Control Type",
  	kstPrettyName_Book,
  	kstPrettyName_Page,
  	"Portlet",
  	"ProxyPortlet",
  	"JavaPortlet",
  };

  // =========================
  // == method name strings ==
  // =========================

  /** the getMarkupPortUrl method name */
  static final int kiMethod_getMarkupPortUrl          =  0;

  /** the getProducerHandle method name */
  static final int kiMethod_getProducerHandle         =  1;

  /** the getPortletHandle method name */
  static final int kiMethod_getPortletHandle          =  2;

  /** the getRequestURL method name */
  static final int kiMethod_getRequestURL             =  3;

  /** the getContext method name */
  public static final int kiMethod_getContext         =  4;

  /** the getServletRequest method name */
  public static final int kiMethod_getServletRequest  =  5;

  /** the getParent method name */
  public static final int kiMethod_getParent          =  6;

  /** the getTitle method name */
  public static final int kiMethod_getTitle           =  7;

  /** the getDefinitionLabel method name */
  public static final int kiMethod_getDefinitionLabel =  8;

  /** the getContentUri method name */
  public static final int kiMethod_getContentUri      =  9;

  /** the getRemoteHost method name */
  public static final int kiMethod_getRemoteHost      = 10;

  /** the getProducerInfo method name */
  public static final int kiMethod_getProducerInfo    = 11;

  /** the getPortletContext method name */
  public static final int kiMethod_getPortletContext  = 12;

  /** the getPortletHandleFromContext method name */
  public static final int kiMethod_getPortletHandleFromContext  = 13;

  /** the getWsdlUrl method name */
  public static final int kiMethod_getWsdlUrl         = 14;

  /** the getParentBook method name */
  public static final int kiMethod_getParentBook      = 15;

  /** the getParentPage method name */
  public static final int kiMethod_getParentPage      = 16;

  /** the getBook method name */
  public static final int kiMethod_getBook            = 17;

  /** the getPathInfo method name */
  public static final int kiMethod_getPathInfo        = 18;
  
  /** the isDesktopBook method name */
  public static final int kiMethod_isDesktopBook      = 19;

  // Each method in below array corresponds to one kiMethod field. Please
  // make sure they are added exactly the same ways!
  public static final String[] methodNames =
  {
    "getMarkupPortUrl",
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
    "isDesktopBook",
  };

  // Override class names used for the above methods if there are special
  // names . These are added as the same place as the method names
  // themselves to make adding and understanding easier.
  // If an entry must be added here, make sure the index matches the
  // method name index from the method names array above
  // The code default behavior, which is needed for most cases, is to use
  // the original given class name, and the override is only allowed in
  // very special exceptions.
  public static final String[] overrideClassName =
  {
      /* getMarkupPortUrl            */ null,
      /* getProducerHandle           */ null,
      /* getPortletHandle            */ null,
      /* getRequestURL               */ null,
      /* getContext                  */ null,
      /* getServletRequest           */ null,
      /* getParent                   */ null,
      /* getTitle                    */ null,
      /* getDefinitionLabel          */ null,
      /* getContentUri               */ null,
      /* getRemoteHost               */ null,
      /* getProducerInfo             */ null,
      /* getPortletContext           */ null,
      /* getPortletHandleFromContext */ "com.bea.wsrp.model.IPortletContext",
      /* getWsdlUrl                  */ null,
      /* getParentBook               */ null,
      /* getParentPage               */ null,
      /* getBook                     */ null,
      /* getPathInfo                 */ null,
      /* isDesktopBook               */ null,
  };

  /**
   * The kiMethod_ constants are positions in methodNames and overrideClassName. Both arrays need
   * one entry per constant, in the same order, or an index selects the wrong method.
   */
  static
  {
    // Index 13 looks up "getPortletHandle" against com.bea.wsrp.model.IPortletContext. Every other
    // entry is null, which keeps the default class.
    m_methodCache = new MultiMethodCache(
                        methodNames.length, methodNames, overrideClassName);
  }


  /**
   * Obtain a method result from the specified source object, and with the specified
   * InvocationData object, using the specified method index. The method index must
   * refer to a no-argument method, otherwise an exception will occur.
   *
   * @param source_obj The source object.
   *
   * @param data Information about the traced invocation.
   *
   * @param iMethodNameIdx Identifies the method to call to obtain a method
   *        result. each WLPTracer class has a set of constant fields of this type.
   */
  public static final Object getObjectResult (Object source_obj, InvocationData data,
                                              int iMethodNameIdx)
  {
    // iMethodNameIdx must be one of the kiMethod_ constants, since it selects an entry of
    // methodNames.
    return PPAbstractTracer.getObjectResult (source_obj, data, iMethodNameIdx);
	}

  /** Get the name of this tracer. */
  public String getTracerName() {
    // Subclasses override this so their own name appears in error messages and in the ControlUtils
    // calls below.
    return "WLPAbstractTracer";
  }


  /**
   * Constructor.
	 */
  public WLPAbstractTracer ( IAgent agent,
							 AttributeListing attributeListing,
							 ProbeIdentification probeIdentification,
							 Object context )
		  throws AgentNotAvailableException
  {
	// This class adds no state of its own; all setup is done by PPAbstractTracer.
	super ( agent,
			attributeListing,
			probeIdentification,
			context );
 }

  /**
   * Obtain a method result as a string using the specified
   * method index. The method index must refer to a no-argument method, 
   * otherwise an exception will occur.
   *
   * @param object The target object.
   *
   * @param iMethodNameIdx The method name index constant.
   *
   * @param fallbackResult The fallback result
   * 
   * @param data The InvocationData object associated with this trace
   * 
   * @return The method result, or the fallback result if an exception
   *         occurs.
   */
  protected static final String getSimpleResult (Object object,
                                                 int iMethodNameIdx, 
												 String fallbackResult,
                                                 InvocationData data,
                                                 String stNameFormatterName)
  {
    // An empty argument array is passed, so the target must be a no-argument method.
    return getSimpleResult (object, iMethodNameIdx, kEmptyObjectArray,
                            fallbackResult, 
                            data, stNameFormatterName);
  }


  /**
   * Obtain a method result as a string using the specified method index.
   * The method is invoked without arguments; aArgs is not passed on.
   *
   * @param object The source object.
   *
   * @param iMethodNameIdx The method name index constant.
   * 
   * @param aArgs method arguments (currently unused)
   * 
   * @return The method result, or the fallback result if an exception
   *         occurs.
   */
  protected static final String getSimpleResult (Object object,
                                                 int iMethodNameIdx, 
                                                 Object [] aArgs,
												 String fallbackResult,
                                                 InvocationData data,
                                                 String stNameFormatterName)
  {
    // bail gracefully if a null object is passed in
	if (object == null)
      return fallbackResult;

    // Any failure in lookup, invocation or toString is reported and turned into fallbackResult
    // instead of propagating. An empty string result also becomes fallbackResult.
    try
    {
      // obtain the method result object
      Object objResult =
        getObjectResult (object, data, iMethodNameIdx);

      // bail gracefully if our method result is null
      if (objResult == null)
        return fallbackResult;

      // convert the result to a string
	  String stResult = objResult.toString();

      // return the fallback result if the method result is empty
      if (stResult == null || stResult.length() == 0)
        return fallbackResult;

      // return the result as a string.
      return stResult;
    }
    catch (Exception e)
    {
      // report an error
      ProbeIdentification pid;
      // data must be non-null here, because it is read to name the probed class and method.
      pid = data.getProbeInformation().getProbeIdentification();
      String classMethodName = pid.getProbeClassName() + " " + 
                               pid.getProbeMethodName();

      // iMethodNameIdx must be within methodNames, or building this message throws inside the
      // catch.
      AgentShim.handleError("Error: " + stNameFormatterName +
			" a problem occurred while accessing " +
			methodNames[iMethodNameIdx] + ": " +
			classMethodName, e);
	  // The stack trace also goes to standard error, in addition to the agent error report.
	  e.printStackTrace();

	  // return fallback if we catch an exception
      return fallbackResult;
    }
  }

  /**
   * Given the specified placeholder target metric name string, attempt to
   * substitute a proper book/page mapping for the page name we currently
   * believe we are on. If things aren't both set, then do nothing.
   *
   * @param component The target metric name string.
   * 
   */
  protected void reportPrevPage (String component,
                               InvocationData invocationData)
  {
    // obtain a reference to our data accumulator factory
    DataAccumulatorFactory factory = null;
    // The factory is fetched before the checks below, so it is obtained even when nothing is
    // recorded.
    factory = getAgent().IAgent_getDataAccumulatorFactory();

    // see if the previous page info is set
    if (!StructureInfo.isPageNameSet())
      return;

    // substitute the page mapping into the placeholder
    String component1 = component;
    // Two names are built: component1 for the page alone and component2 for the full book/page
    // path. With book Main and page Home, the placeholder becomes Page|Home and
    // Book|Main|Page|Home.
    String component2 = component;
    // Only the first matching placeholder kind is replaced, and the label token is checked before
    // the title token.
    if (component.indexOf (kstPlaceholder_RelationshipMapping_Label, 0) >= 0)
    {
      // construct the structured component name
      component1 = StringUtils.replace
        (component1, kstPlaceholder_RelationshipMapping_Label, 
         kstPrettyName_Page + '|' + StructureInfo.getPageName());
      // component2 is used only if a book name is set, which is checked before it is recorded.
      component2 = StringUtils.replace
        (component2, kstPlaceholder_RelationshipMapping_Label, 
         kstPrettyName_Book + '|' + StructureInfo.getBookName() + 
         '|' + kstPrettyName_Page + '|' + StructureInfo.getPageName());
    }
    else if (component.indexOf (kstPlaceholder_RelationshipMapping_Title, 0) >= 0)
    {
      // construct the structured component name
      component1 = StringUtils.replace
        (component1, kstPlaceholder_RelationshipMapping_Title, 
         kstPrettyName_Page + '|' + StructureInfo.getPageName());
      component2 = StringUtils.replace
        (component2, kstPlaceholder_RelationshipMapping_Title, 
         kstPrettyName_Book + '|' + StructureInfo.getBookName() + 
         '|' + kstPrettyName_Page + '|' + StructureInfo.getPageName());
    }
    else
    {
      // A name without either placeholder records no metric at all.
      return;
    }

    // obtain the previous page start time
    long prevTime = StructureInfo.getPageStartTime();

    // -1 marks a page start time that was never recorded, so no duration can be computed.
    if (prevTime == -1)
      return;

    // calculate how long we have been on that page
    int responseTime = (int) (System.currentTimeMillis() - prevTime);

    // get an IIntegerAverageDataAccumulator for the specified component
    IIntegerAverageDataAccumulator accumRespTime1;
    // This records the time since the page started. For example, start 10,000 ms and now 12,500 ms
    // gives 2,500. The int cast holds up to about 24.8 days of milliseconds.
    accumRespTime1 = factory.safeGetIntegerAverageDataAccumulator (
                                                                   component1
                                                                   + ":Average Response Time (ms)");

    // bail if we have no access
    if (!accumRespTime1.IDataAccumulator_isShutOff())
      accumRespTime1.IIntegerAggregatingDataAccumulator_recordDataPoint
        (responseTime);

    // if the bookname is set we also need this mapping too
    if (StructureInfo.isBookNameSet())
    {
      // get an IIntegerAverageDataAccumulator for the specified component
      IIntegerAverageDataAccumulator accumRespTime2;
      // The book-qualified metric is recorded only when StructureInfo has a book name.
      accumRespTime2 = factory.safeGetIntegerAverageDataAccumulator
        (component2 + ":Average Response Time (ms)");

      // bail if we have no access
      if (!accumRespTime2.IDataAccumulator_isShutOff())
        accumRespTime2.IIntegerAggregatingDataAccumulator_recordDataPoint
          (responseTime);
    }
  }

  /**
   * Given the specified placeholder target metric name string, attempt to
   * substitute a proper book mapping for the book name we currently
   * believe we are on. If things aren't both set, then do nothing.
   *
   * @param component The target metric name string.
   * 
   */
  protected void reportPrevBook (String component,
                               InvocationData invocationData)
  {
    // obtain a reference to our data accumulator factory
    DataAccumulatorFactory factory = null;
    // The factory is fetched before the book check, so it is obtained even when nothing is
    // recorded.
    factory = getAgent().IAgent_getDataAccumulatorFactory();

    // see if the previous book info is set
    if (!StructureInfo.isBookNameSet())
      return;

    // substitute the book mapping into the placeholder
    if (component.indexOf (kstPlaceholder_RelationshipMapping_Label, 0) >= 0)
    {
      // construct the structured component name
      component = StringUtils.replace
        (component, kstPlaceholder_RelationshipMapping_Label, 
         kstPrettyName_Book + '|' + StructureInfo.getBookName());
    }
    else if (component.indexOf (kstPlaceholder_RelationshipMapping_Title, 0) >= 0)
    {
      // construct the structured component name
      component = StringUtils.replace
        (component, kstPlaceholder_RelationshipMapping_Title, 
         kstPrettyName_Book + '|' + StructureInfo.getBookName());
    }
    else
    {
      // A name without either placeholder records no metric.
      return;
    }

    // get an IIntegerAverageDataAccumulator for the specified component
    IIntegerAverageDataAccumulator accumRespTime;
    // For example, "Portal|{relationship_mapping_label}" becomes "Portal|Book|Main:Average
    // Response Time (ms)".
    accumRespTime = factory.safeGetIntegerAverageDataAccumulator
      (component + ":Average Response Time (ms)");

    // bail if we have no access
    if (!accumRespTime.IDataAccumulator_isShutOff())
    {
      // The start time is read only when the accumulator is active.
      long prevTime = StructureInfo.getBookStartTime();

      // -1 means the book start time was never set, so nothing is recorded.
      if (prevTime == -1)
        return;

      // calculate how long we have been on that book
      int responseTime = (int) (System.currentTimeMillis() - prevTime);

      // This is the elapsed milliseconds since the book started, narrowed to int as in
      // reportPrevPage.
      accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint
        (responseTime);
    }
  }

  /**
   * Given the specified control, determine an internal constant value describing
   * its type.
   *
   * @param control The control object.
   * 
   */
  protected int determineControlType (Object control)
  {
    // get the class name for the specified control
    String controlClassName = control.getClass().getName();

    // determine which internal control type constant matches the class name
    if (controlClassName.equals (kstClassName_Book))
      return kiControlType_Book;
    else if (controlClassName.equals (kstClassName_Page))
      return kiControlType_Page;
    else if (controlClassName.equals (kstClassName_Portlet))
      return kiControlType_Portlet;
    else if (controlClassName.equals (kstClassName_JavaPortlet))
      return kiControlType_JavaPortlet;
    else if (controlClassName.equals (kstClassName_ProxyPortlet))
      return kiControlType_ProxyPortlet;

    // otherwise report unknown
    return kiControlType_Unknown;
  }

  /**
   * Obtain a string explaining the associated constant.
   *
   * @param controlType The control type integer.
   * 
   */
  protected String controlTypeToString (int controlType)
  {
    // lookup the string value; allow an array out of bounds exception
    return kstControlTypeString [controlType];
  }

  /**
   * Obtain the parent of the specified control.
   *
   * @param controlType The control type.
   *
   * @param control The pure control object.
   *
   * @param data The InvocationData for the trace
   *
   * @return a string giving the parent of the specified control.
   */
  protected String getParentLabel (int controlType, Object control,
                                   InvocationData data)
                                   throws RelationshipMapException
  {
    // Books and unmatched types keep this value; only pages and portlets replace it.
    String stParentLabel = kstUnknownParent;
    String pageName;

    switch (controlType)
    {
      // a book has no parent
      case kiControlType_Book:
      break;

      // for page the book name must be set
      case kiControlType_Page:
        // A page cannot be mapped without a current book name. The exception propagates to the
        // caller of the relationship map methods.
        if (!StructureInfo.isBookNameSet())
            throw new RelationshipMapException();

        // For example, book Main gives Book|Main.
        stParentLabel = kstPrettyName_Book + '|' + StructureInfo.getBookName();
      break;

      // All three portlet kinds share one rule. StructureInfo must have a page name set, and a
      // page name must also be resolvable from the control.
      case kiControlType_Portlet:
      case kiControlType_ProxyPortlet:
      case kiControlType_JavaPortlet:
        // for portlets the page name must be set
        if (!StructureInfo.isPageNameSet())
            throw new RelationshipMapException(controlType,control,data);
        
        // The parent page name comes from the control itself. StructureInfo only gates whether a
        // page is current.
        pageName = ControlUtils.getPageName (control, data, getTracerName());

        if (pageName == null)
          throw new RelationshipMapException(controlType,control,data);

        // For example, page Home gives Page|Home.
        stParentLabel = kstPrettyName_Page + '|' + pageName;
      break;

      // default is kstUnknownParent
    }

    // return the string result
    return stParentLabel;
  }

  /**
   * Obtain the parent of the specified control.
   *
   * @param controlType The control type.
   *
   * @param control The control object.
   *
   * @param data The InvocationData for the trace
   *
   * @return a string giving the parent of the specified control.
   */
  protected String getParentTitle (int controlType, Object control,
                                   InvocationData data)
                                   throws RelationshipMapException
  {
    // The rules match getParentLabel, except that portlets use the page title instead of the page
    // name.
    String stParentTitle = kstUnknownParent;
    String pageName;

    switch (controlType)
    {
      // a book has no parent
      case kiControlType_Book:
      break;

      // for page the book name must be set
      case kiControlType_Page:
        if (!StructureInfo.isBookNameSet())
            throw new RelationshipMapException();

        stParentTitle = kstPrettyName_Book + '|' + StructureInfo.getBookName();
      break;

      case kiControlType_Portlet:
      case kiControlType_ProxyPortlet:
      case kiControlType_JavaPortlet:
        // for portlets the page name must be set
        if (!StructureInfo.isPageNameSet())
            throw new RelationshipMapException(controlType,control,data);
        
        // The title comes from ControlUtils.getPageTitle, so it can differ from the name
        // getParentLabel uses.
        pageName = ControlUtils.getPageTitle (control, data, getTracerName());

        if (pageName == null)
          throw new RelationshipMapException(controlType,control,data);

        stParentTitle = kstPrettyName_Page + '|' + pageName;
      break;

      // default is kstUnknownParent
    }

    // return the string result
    return stParentTitle;
  }

  /**
   * Obtain the relationship map string.
   *
   * @param control The control object.
   * 
   */
  protected String getRelationshipMapLabelString
    (Object control, InvocationData invocationData)
                                   throws RelationshipMapException
  {
    // determine the type of control
    int controlType = determineControlType (control);
    // The definition label is read before the type is checked, so it is fetched even for books and
    // unknown controls, whose result is null.
    String stDefLabel =
      ControlUtils.getDefinitionLabel (control, invocationData, getTracerName());

    // default is no relationship map
    String stRelationshipMap = null;

    // get the parent display label
    String stParentLabel = getParentLabel (controlType, control, invocationData);
    // The parent lookup above has already run, so pages and portlets without structure info throw
    // before reaching this switch.
    int displayType = controlType;

    // For example, page home under book Main gives Book|Main|Page|home, and portlet search on page
    // Home gives Page|Home|Portlet|search. Books and unknown types return null.
    switch (displayType)
    {
      // anything with a known parent
      case kiControlType_Page:
      case kiControlType_Portlet:
      case kiControlType_ProxyPortlet:
      case kiControlType_JavaPortlet:
      {
        // construct the relationship map string
        stRelationshipMap = stParentLabel + '|' +
          controlTypeToString (controlType) +
          '|' +
          stDefLabel;
      }
      break;

      // otherwise use a null relationship map string result
    }

    // return the string result
    return stRelationshipMap;
  }

  /**
   * Obtain the relationship map string.
   *
   * @param control The control object.
   * 
   */
  protected String getRelationshipMapTitleString
    (Object control, InvocationData invocationData)
                                   throws RelationshipMapException
  {
    // determine the type of control
    int controlType = determineControlType (control);
    // The title is read before the type is checked, so it is fetched even when the result is null.
    String controlTitle =
      ControlUtils.getControlTitle (control, invocationData, getTracerName());

    // default is no relationship map
    String stRelationshipMap = null;

    // get the parent display title
    String stParentTitle = getParentTitle (controlType, control, invocationData);
    int displayType = controlType;

    // This has the same structure as the label form, but built from titles. For example,
    // Page|Welcome|JavaPortlet|News.
    switch (displayType)
    {
      // anything with a known parent
      case kiControlType_Page:
      case kiControlType_Portlet:
      case kiControlType_ProxyPortlet:
      case kiControlType_JavaPortlet:
      {
        // construct the relationship map string
        stRelationshipMap = stParentTitle + '|' +
          controlTypeToString (controlType) +
          '|' +
          controlTitle;
      }
      break;
    }

    // return the string result
    return stRelationshipMap;
  }
  /**
   * Obtain the desktop Book property of the specified control.
   *
   * @param control The pure control object.
   *
   * @param data The InvocationData for the trace
   * 
   * @param tracerName The tracerName
   * 
   * @return if the book is desktop book
   */
  protected boolean isDesktopBook (Object control, InvocationData data,
                                   String tracerName)
  {
    // false is also the result for a null control, non-book controls, non-Boolean results and any
    // failure.
    boolean desktopBook = false;
    if(control == null)
    {
      return desktopBook;
    }
    try
    {
      // Only Book controls are asked; isDesktopBook is never invoked on other types.
      if(determineControlType(control) == kiControlType_Book)
      {
        Object result = getObjectResult(control, data, kiMethod_isDesktopBook);
        // A result that is not a Boolean leaves false.
        if(result != null && result instanceof Boolean)
        {
          desktopBook = ((Boolean)result).booleanValue();
        }
      }
    }
    catch (Exception ex)
    {
      // log the failure and fall back to false
      ProbeIdentification pid;
      // data must be non-null here, because it is read to name the probed class and method.
      pid = data.getProbeInformation().getProbeIdentification();
      String classMethodName = pid.getProbeClassName() + " " + 
                               pid.getProbeMethodName();
      // The exception is logged and not rethrown, so callers only see false.
      PortalUtils.getLogger().error(PortalUtils.getModule(),
			"Error: " + tracerName +
			" a problem occurred while accessing " +
			methodNames[kiMethod_isDesktopBook] + ": " +
			classMethodName, ex);
      ex.printStackTrace();
    }
    return desktopBook;
  }
}
