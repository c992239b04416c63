/*
 * Static helpers shared by the portal tracers and name formatters. They fetch the traced control
 * object, read titles and definition labels from a control or its enclosing book or page through
 * WLPAbstractTracer lookups, and decide whether a metric name belongs to an excluded URL. The
 * title and label readers fall back to the unknown markers, which callers compare against to tell
 * an unresolved name from a real one. The book and page name lookups check the control's concrete
 * class name and return null when it doesn't match. The exclude list is built once when the class
 * loads and only read afterwards.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.common.MetricNameUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ControlUtils 
{
	/**
	 * Returned when no label or title can be read; ControlTracer compares against these exact
	 * strings, so changing them changes which names count as unresolved.
	 */
	static final String kUnknownDefinitionLabel="Unknown Definition Label";
	static final String kUnknownTitle="Unknown Title";
	
	static Object getParentControl(Object control, InvocationData data) {
		return WLPAbstractTracer.getObjectResult(control, data, 6); // parent control
	}
	
	/**
	 * Walks up the parent chain until it reaches a control whose class is the portal Desktop,
	 * returning null if the chain ends first; the loop body is empty because the update step does
	 * the walking.
	 */
	static Object getDesktop(Object control, InvocationData data) {
		Object traverse = null;
		for (traverse = control; ((traverse != null)&&(!traverse.getClass().getName().equals("com.bea.netuix.servlets.controls.application.Desktop"))); traverse = getParentControl(traverse,data)); 
		return traverse;
	}
	
	/**
	 * Books and all other controls use different lookups for their parent; the mod argument isn't
	 * read.
	 */
	static Object getParentObject(Object control, InvocationData data, String mod)
	{
		Object parent = null; 
		if (control.getClass().getName().equals("com.bea.netuix.servlets.controls.page.Book"))
			parent =  WLPAbstractTracer.getObjectResult(control, data, 15);
		else
			parent = WLPAbstractTracer.getObjectResult(control, data, 16);
		return parent;
	}
	
	/**
	 * A null control gives the unknown title without any lookup; otherwise the looked-up title, or
	 * the fallback, is sanitized for use in a metric name.
	 */
	public static String getControlTitle(Object control,InvocationData data, String stModuleName)
	{
		if (control == null) return kUnknownTitle;
		String result;
		result = WLPAbstractTracer.getSimpleResult(control, 7, kUnknownTitle, data, stModuleName); // title
		result = MetricNameUtil.sanitizeMetricName(result); 
		return result;
	}
	
	public static String getDefinitionLabel(Object control, InvocationData data, String stModuleName)
	{
		if (control == null) return kUnknownDefinitionLabel;
		String result;
		result = WLPAbstractTracer.getSimpleResult(control, 8, kUnknownDefinitionLabel, data, stModuleName); // definition label
		result = MetricNameUtil.sanitizeMetricName(result); 
		return result;
	}
	
	/**
	 * Returns the instrumented object itself; when the probe has none, an error naming the probe
	 * class and method is reported and null is returned, which the title and label readers turn
	 * into their unknown markers.
	 */
	public static Object getControl(InvocationData data, String stModuleName)
	{
		Object obj = data.getInvocationObject();  
		if (obj == null) {  
			ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();  
			String classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();  
			AgentShim.handleError("Error: " + stModuleName + " can't find object: " + classMethodName, null);  
			return null;  
		}  
		// tracer specific - control, no cast
		return obj;
	}
	
	/**
	 * Returns the definition label of a Page's enclosing book, or null when the control is not a
	 * Page or no book is found; control must be non-null because its class is read first.
	 */
	public static String getBookName(Object control, InvocationData data, String tracerName) 
	{
		String bookName = null;
		if (control.getClass().getName().equals("com.bea.netuix.servlets.controls.page.Page")) {
			Object book = WLPAbstractTracer.getObjectResult(control, data, 17); // enclosing book
			if (book != null) 
				bookName = getDefinitionLabel(book,data, tracerName);
		}
		return bookName;
	}
	
	public static String getBookTitle(Object control, InvocationData data, String tracerName) 
	{
		String bookName = null;
		if (control.getClass().getName().equals("com.bea.netuix.servlets.controls.page.Page")) {
			Object book = WLPAbstractTracer.getObjectResult(control, data, 17); // enclosing book
			if (book != null) 
				bookName = getControlTitle(book,data, tracerName);
		}
		return bookName;
	}	
	
	/**
	 * Only the three portlet classes resolve an enclosing page; any other control, including a
	 * Page, gives null.
	 */
	public static String getPageName(Object control, InvocationData data, String tracerName)
	{
		String pageName=null;
		if ((control.getClass().getName().equals("com.bea.netuix.servlets.controls.portlet.Portlet"))||
				(control.getClass().getName().equals("com.bea.netuix.servlets.controls.portlet.JavaPortlet"))||
				(control.getClass().getName().equals("com.bea.wsrp.consumer.controls.ProxyPortlet"))) {
			Object book = WLPAbstractTracer.getObjectResult(control, data, 16); // enclosing page
			if (book != null) 
				pageName = getDefinitionLabel(book,data,tracerName);
		}
		return pageName;
	}
	
	public static String getPageTitle(Object control, InvocationData data, String tracerName)
	{
		String pageName=null;
		if ((control.getClass().getName().equals("com.bea.netuix.servlets.controls.portlet.Portlet"))||
				(control.getClass().getName().equals("com.bea.netuix.servlets.controls.portlet.JavaPortlet"))||
				(control.getClass().getName().equals("com.bea.wsrp.consumer.controls.ProxyPortlet"))) {
			Object book = WLPAbstractTracer.getObjectResult(control, data, 16); // enclosing page
			if (book != null) 
				pageName = getControlTitle(book,data,tracerName);
		}
		return pageName;
	}

	//handle exclude URLs
	private static final String kstExcludeListProperty = "com.dorratra.wlp.excludelist.override";
	private static final String kstConsoleUrl = "/console/console.portal";
	private static final String kstPortalAdminUrl = "/portalAppAdmin/portal.portal";
	private static ArrayList excludeList = null;

	static {
      // Each entry is lowercased and trimmed and blank ones are dropped, so the value " /A, ,/b "
      // yields /a and /b; when the property is set, the two defaults are not added.
      excludeList = new ArrayList();
      String excludeListStr = System.getProperty(kstExcludeListProperty);
      if (excludeListStr == null) {
    	  excludeList.add(kstConsoleUrl.trim().toLowerCase());
    	  excludeList.add(kstPortalAdminUrl.trim().toLowerCase());
      } else {
    	  StringTokenizer tokenizer = new StringTokenizer(excludeListStr, ",", false);
    	  while (tokenizer.hasMoreTokens()) {
	          String str = tokenizer.nextToken().toLowerCase();
	          String strTrim = str.trim();
	          if (strTrim.length()>0)
	              excludeList.add(strTrim);
    	  }
      }
    }
		
	/**
	 * Matches case-insensitively by substring anywhere in the given string, which callers pass as
	 * the formatted metric name; for example a name containing /Console/Console.portal matches the
	 * default list. A null string is never excluded, and the invocation data and tracer name are
	 * not read.
	 */
	public static boolean isUrlExcluded(InvocationData invocationData, String url, String tracerName)
	  {
	    boolean retVal = false;
	    if (url == null) return retVal;
	    String urlLc = url.toLowerCase();
	    Iterator it = excludeList.iterator();
	    while (it.hasNext()) {
	      String excudedUrl = (String)it.next();
	      if (urlLc.indexOf(excudedUrl)>-1) {
	         return true;
	      }
	    }
	    return retVal;
	  }
	
}
