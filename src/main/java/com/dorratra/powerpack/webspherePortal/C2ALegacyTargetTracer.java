package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reports response time and per interval metrics for C2A actions, naming the
 * page, the source portlet and the target portlet.
 */
public class C2ALegacyTargetTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Place holder for Page Title
	 */
	private static final String kPortalPagePlaceHolder = "{PageTitle}";
	/**
	 * Place holder for URL Title
	 */
	private static final String kPortalUrlPlaceHolder = "{URLTitle}";
	/**
	 * Place holder for Portlet Name (Source)
	 */
	private static final String kSourcePortletPlaceHolder = "{PortletName}";
	/**
	 * Place holder for Portlet Name (Target)
	 */
	private static final String kTargetPortletPlaceHolder = "{TargetPortletName}";
	/**
	 * Divider used for metric.
	 */
	private static final String kMetricNameDivider = ":";
	/**
	 * Both bonus templates fill in only the URL and page placeholders, so they add up all C2A
	 * actions on a page no matter which portlet sent them. The second one also splits them by
	 * target portlet.
	 */
	private static final String kBonusMetric1 = "WebSphere Portal|"+kPortalUrlPlaceHolder+"|Pages|"+kPortalPagePlaceHolder+"|C2A Actions";
	private static final String kBonusMetric2 = "WebSphere Portal|"+kPortalUrlPlaceHolder+"|Pages|"+kPortalPagePlaceHolder+"|C2A Actions"+"|"+kTargetPortletPlaceHolder;
	/**
	 * Key for bonus metric for average response time
	 */
	private static final String kResponseTimeMetricKey = "responsetimemetric";
	/**
	 * Default value for bonus metric
	 */
	private static final String kResponseTimeMetricDefault = "Average Response Time (ms)";
	/**
	 * Key for bonus metric for per interval
	 */
	private static final String kPerIntervalMetricKey = "perintervalmetric";
	/**
	 * Default metric for per inteval value.
	 */
	private static final String kPerIntervalMetricDefault = "Responses Per Interval";
	

	
	
	/**
	 * These suffixes go after ":" on every component name. They come from the tracer parameters,
	 * and only a null parameter falls back to the default.
	 */
	protected String fResponseTimeMetric;
	protected String fPerIntervalMetric;

	  
	/** Definition of empty Class[]*/
	protected static final Class[] kEmptyClassArray = new Class[0];
	/** Definition of empty Object[]*/
	protected static final Object[] kEmptyObjectArray = new Object[0];

	/**
	 * Debug Flag
	 */
	private final boolean kDebug = false;
	

	/** The Agent*/
	protected final IAgent fAgent;
	
	/**
	 * Constructor
	 * @param agent
	 * @param parameters
	 * @param probe
	 * @param sampleTracedObject
	 */
	public C2ALegacyTargetTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
		fResponseTimeMetric = getParameter(kResponseTimeMetricKey);
		if (fResponseTimeMetric == null)
			fResponseTimeMetric = kResponseTimeMetricDefault;
		fPerIntervalMetric = getParameter(kPerIntervalMetricKey);
		if (fPerIntervalMetric == null)
			fPerIntervalMetric = kPerIntervalMetricDefault;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// The start time is kept in PortalInfo so that ITracer_finishTrace can read it back and
		// work out the elapsed time.
		PortalInfo.setStartTime(System.currentTimeMillis());
	}

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{

        // Page, URL and source were stored in PortalInfo by other tracers before this one
        // finishes. The source comes from C2AStdSourceTracer.
        String pageTitle = PortalInfo.getPageTitle();
        String portalUrlTitle = PortalInfo.getURL();
        String source = PortalInfo.getC2Asource();
      
        
        // The target portlet wrapper is the parameter.
        Object PortletWrapperObject = data.getInvocationParameterAsObject(kPortletWrapperParameterIndex);
      
		// The target name is read straight from the wrapper's "portletName" field, looked up
		// through its superclasses. If no class declares the field, the target is null, and every
		// metric that uses the target placeholder is dropped.
		String target = (String) getFieldValueInClassHierarchy("portletName", PortletWrapperObject);
		
        // A start time of zero or less means no start was recorded. The response time then stays
        // -1, and only the per interval count is reported. Example: a start at 1000 and a finish
        // at 1250 give 250 ms.
        long prevTime = PortalInfo.getStartTime();
        int responseTime = -1;

	    if (prevTime > 0) {
	       responseTime =  (int)(System.currentTimeMillis() - prevTime);
        }
         // The start time is cleared whether or not a response time was computed.
         PortalInfo.resetStartTime();
		
		
		
/*
     * 1) the Primary metric
		 */
		String component = this.formatParameterizedName(data);
		// If a placeholder is in the template and its value is null, the result is null from that
		// point on. reportMetric then skips the metric.
		component = componentSubsitute(component, kPortalUrlPlaceHolder, portalUrlTitle);
		component = componentSubsitute(component, kPortalPagePlaceHolder, pageTitle);
		component = componentSubsitute(component, kSourcePortletPlaceHolder, source);
		component = componentSubsitute(component, kTargetPortletPlaceHolder, target);
		
		// do metric
		reportMetric(component, responseTime);
		
/*
     * 2) first bonus metric
		 */
		component = kBonusMetric1;
		// This template holds only these two placeholders, so source and target are not needed
		// here.
		component = componentSubsitute(component, kPortalUrlPlaceHolder, portalUrlTitle);
		component = componentSubsitute(component, kPortalPagePlaceHolder, pageTitle);
		
		// do metric
		reportMetric(component, responseTime);

/*
     * 3) second bonus metric
		 */
		component = kBonusMetric2;
		// A null target drops only this metric and the primary one. The first bonus metric is
		// still reported.
		component = componentSubsitute(component, kPortalUrlPlaceHolder, portalUrlTitle);
		component = componentSubsitute(component, kPortalPagePlaceHolder, pageTitle);
		component = componentSubsitute(component, kTargetPortletPlaceHolder, target);
		
		// do metric
		reportMetric(component, responseTime);
		
	}

	
	
	/**
	 * Report metric
	 * @param component
	 * @param responseTime
	 */
	protected void reportMetric(String component, int responseTime)
	{
		// A null component means some placeholder could not be filled, so nothing is recorded.
		if (component != null) {
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

			// The full name is the component, ":" and the suffix. Example: "WebSphere
			// Portal|Home|Pages|Welcome|C2A Actions:Responses Per Interval". The count is recorded
			// even when no response time is known.
			ILongIntervalCounterDataAccumulator accumIntervalCnt = factory.safeGetLongIntervalCounterDataAccumulator(component + kMetricNameDivider + fPerIntervalMetric);

			if  (!accumIntervalCnt.IDataAccumulator_isShutOff())
			{
				accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}

			// -1 marks a missing start time. Only real durations go into the average.
			if (responseTime >= 0)
			{
				IIntegerAverageDataAccumulator accumRespTime = factory.safeGetIntegerAverageDataAccumulator(component + kMetricNameDivider + fResponseTimeMetric);

				if  (!accumRespTime.IDataAccumulator_isShutOff())
				{
					accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
				}
			}
		}
		
	}
	
	
	
	
	/**
	 * Position of the target portlet wrapper among the traced method's parameters.
	 */
	private static final int kPortletWrapperParameterIndex = 3;
	
	/**
	 * These are static caches shared by every instance. A method is looked up once, from the class
	 * of the first object seen, and then reused.
	 */
	private static Method fGetWindowMethod = null;
	private static final String kGetWindowMethodName = "getPortletWindow";

	private static Method fGetLocaleMethod = null;
	private static final String kGetLocaleMethodName = "getLocale";
	
	
	private static final String kPortletUtilsClassName = "com.ibm.wps.pb.utils.portlet.PortletUtils";
	
	private static final String kPorletWindowClassName = "com.ibm.wps.pe.om.window.PortletWindow";
	
	private static final String kLocaleClassName = "java.util.Locale";
	
	private static final String kGetPortletTitleMethodName = "getPortletTitle";
	
	private static final String PORTLET_NAME_FIELD = "portletName";
	
	private static Method fGetPortletTitleMethod = null;
	
	/**
	 * Gets the name of the Portlet invoked by refering Portlet
	 * This is looked up by calling the getPortletWindow() from the PortletRequest object
	 * and then calling PortletUtils.getPortletTitle(PortletWindow, Locale) from IBM API
	 */
	  protected String getTargetPortletName(Object portletRequest) 
	  {
/*
	 * 1) Get PortletWindow
	 */
		fGetWindowMethod = getMethod(portletRequest, fGetWindowMethod, kGetWindowMethodName);
		// executeMethod returns null on any failure, so window and locale may be null here.
		Object window = executeMethod(portletRequest, kGetWindowMethodName, fGetWindowMethod, kEmptyObjectArray);
	
/*
	 * 2) get Locale
	 */
		fGetLocaleMethod = getMethod(portletRequest, fGetLocaleMethod, kGetLocaleMethodName);
		Object locale = executeMethod(portletRequest, kGetLocaleMethodName, fGetLocaleMethod, kEmptyObjectArray);
		
/*
	 * 3) PortletUtils.getPortletTitle()
	 */
		// parms will always be: window, locale 
		// so, don't care about the actual signature
		fGetPortletTitleMethod = getPortletTitleMethod(portletRequest);
		// The argument order must match the (PortletWindow, Locale) parameter types used when the
		// method was looked up.
		Object[] paramObjects = new Object[2];
		paramObjects[0] = window;
		paramObjects[1] = locale;
		// methodObject should already be set from above
		String thisPortlet = (String) executeMethod(null, kGetPortletTitleMethodName, fGetPortletTitleMethod, paramObjects);
		
	    
		return thisPortlet;
		
	  }

	
	/**
	 * Finds variable ("{xxxx}") in component passed as parameter with value passed and returns the substituted component
	 * @param component
	 * @param placeHolder
	 * @param theStr
	 * @return the substituted component
	 */
	protected String componentSubsitute(String component, String placeHolder, String theStr)
	{
			
		// A null component or placeholder gives null. A null value only matters when the
		// placeholder is actually present. Example: "Pages|{PageTitle}" with "Home" gives
		// "Pages|Home".
		if (component != null) {
			if (placeHolder == null) return null;
			if (component.indexOf(placeHolder, 0) >= 0) {
				if (theStr == null) return null;
				component = StringUtils.replace(component, placeHolder, theStr);
			}
		} else {
			return null;
		}
		
		return component;
	}

	
	/**
	 * Private utility to get the method - if not already cached, lookup and return.
	 * @param obj
	 * @param method
	 * @param methodName
	 * @return the method
	 */
	protected Method getMethod(Object obj, Method method, String methodName) {
		// The lookup runs only when no method is passed in. Callers store the result back into
		// their static cache.
		if (method == null) {
			method = getMethodSigniture(obj.getClass(), methodName, kEmptyClassArray, true);
		}
		return method;
	}
	
	protected String getTracerName()
	{
		return "C2ALegacyTargetTracer";
	}
	  
	  /**
	   * Lookup and return the Method of the specified method name from the
	   * class. getMethod() also finds inherited public methods.
	   *
	   * @param theClass Class in which to look up the method
	   * @param methodName Method to look up
	   * @param paramArray parameter types of the method
	   * @param publicMethod true to look up public methods, false for declared methods
	   *
	   * @return the Method, or null if not found or abstract.
	   */
	  protected Method getMethodSigniture(Class theClass, String methodName, Class[] paramArray, boolean publicMethod) {
	    Method method = null;
	    
	    try {
	    	if (publicMethod) {
	    		// getMethod also finds inherited public methods. getDeclaredMethod finds
	    		// non-public ones, but only in this class. Any lookup exception gives null.
	    		method = theClass.getMethod(methodName, paramArray);
	    	} else {
	    		method = theClass.getDeclaredMethod(methodName, paramArray);
	    	}
	    }
	    catch (Exception e) {	    	
	    }

	    if (method == null)
	      return null;

	    int modifiers = method.getModifiers();

	    // Abstract methods count as not found.
	    if (Modifier.isAbstract(modifiers))
	      return null;

	    return method;
	  }
	  

		/**
		 * Execute the method on the object.
		 * @param theObject 
		 * @param methodName
		 * @param theMethod
		 * @param parameters
		 * @return the value of the executed method otherwise null.
		 */
		protected Object executeMethod(Object theObject, String methodName, Method theMethod, Object[] parameters) {
			Object result = null;

			// A null method with a non-null target fails inside the try and also gives null.
			if (theObject == null && theMethod == null) return null;
				
			
			try {
				// A null target object is used for static methods. Every exception is swallowed,
				// and the result is then null.
				result = theMethod.invoke(theObject, parameters);
			}
			catch (Exception e) {
			}

			return result;

		}
		

/**
	 * Lookup and return the Method for getting the Portlet Name 
	 *
	 * @param invokedObject Object whose class loader loads the Portal classes
	 *
	 * @return the cached Method, or null if it could not be found.
	 */
	protected Method getPortletTitleMethod(Object invokedObject)
	{
		/* Only look this up once and cache it */
		if (fGetPortletTitleMethod == null)
		{			
			// Portal classes are loaded through the traced object's class loader, so they resolve
			// the same way the traced application sees them.
			ClassLoader l = invokedObject.getClass().getClassLoader();


			Class utilsClass = null;
			Class windowClass = null;
			Class localeClass = null;
			
			try
			{
				utilsClass = l.loadClass(kPortletUtilsClassName);
				windowClass = l.loadClass(kPorletWindowClassName);
				localeClass = l.loadClass(kLocaleClassName);
			}
			catch (ClassNotFoundException e)
			{
				// On failure the cached method stays null, so the lookup is tried again on the
				// next call.
				fAgent.IAgent_getModuleFeedback().error("Error: " + getTracerName() + " a problem loading" +
						"class: " + kPortletUtilsClassName);
				e.printStackTrace();
			}
		
			// PortletUtils must exist, but make check for the sake of completition
			if (utilsClass != null && windowClass != null && localeClass != null)
			{
			  // This is a declared, not public, lookup on PortletUtils with these exact parameter
			  // types.
			  Class[] paramArray = new Class[2];
			  paramArray[0] = windowClass;
			  paramArray[1] = localeClass;
		     // methodObject should be set now
			  fGetPortletTitleMethod = getMethodSigniture(utilsClass, kGetPortletTitleMethodName, paramArray, false);
			
			}
		}


		return fGetPortletTitleMethod;
		
	}
	
	
protected Object getFieldValueInClassHierarchy( String fieldName,	Object object ) 
	{			
		Object result = null;
		
		// The search walks from the runtime class up to Object. The first class that declares the
		// field wins, so a field in a subclass hides one of the same name higher up. The object
		// must not be null.
		for (Class theClass = object.getClass(); theClass != null; theClass = theClass.getSuperclass()) {
			try {
				Field field = theClass.getDeclaredField(fieldName);
				// This lets private fields be read as well.
				field.setAccessible(true);
				result = field.get(object);			// get the field's value.
				// at this point we got it back, exit the trys and the for.
				break;
			}
			catch (NoSuchFieldException e) {
				
			}
			catch (IllegalArgumentException e) {
				
			}
			catch (IllegalAccessException  e) {
			
				if (kDebug)
					e.printStackTrace();
			}
				catch (Exception e) {
			if (kDebug)
				e.printStackTrace();
			}
		}  // endfor
	
		return result;
	}
	
		protected Object getSimpleResult(Object object) {
		if (object !=null) {
			// Only the direct superclass is searched, never the object's own class or anything
			// higher.
			Class theClass = object.getClass().getSuperclass();
			try {
				Field field = theClass.getDeclaredField(PORTLET_NAME_FIELD);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {							
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException  e) {  
				e.printStackTrace();
				return null;
			} catch (Exception e) { 
				e.printStackTrace();
				return null;
			}		
		}
		else
			return null;
		 
	}
	


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		// This tracer never allows reentrant calls to be traced.
		return ReentrancyLevel.kNone;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public final boolean ITracerFactory_isShutoff()
	{
		// The factory never reports itself shut off.
		return false;
	}
}
