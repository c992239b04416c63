/*
 * Resolves a readable page name for a portal request entirely through reflection.
 * WPPhaseUtils.getSelectedContentNode, invoked with a null target, yields the selected content
 * node. The node's getTitle(Locale) gives an English title, and its object ID supplies identifiers
 * through write and getUniqueName. Titles are de-duplicated through the shared PageNameUIDHashMap:
 * the first page seen keeps its bare title, and later pages with the same title get their
 * identifiers appended. Reflected methods are cached in statics, and reflection failures are
 * logged through the agent's module feedback and become null results.
 */
package com.ibm.wps.engine.phases;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.powerpack.webspherePortal.utils.GetTitleMethodHashMap;
import com.dorratra.powerpack.webspherePortal.utils.PageNameUIDHashMap;
import com.dorratra.util.heartbeat.IRegisteredBehavior;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;

public class NewPageTitleTracer {

	private final boolean kDebug = true;

	// class names

	private static final String kWPPhaseUtilsClassName = "com.ibm.wps.engine.phases.WPPhaseUtils";
	private static final String kHttpRequestClassName = "javax.servlet.http.HttpServletRequest";

	// method names
	private static final String kGetContentNodeMethodName = "getSelectedContentNode";
	/**
	 * Cached once it is found; it stays null after a failed lookup, so the lookup is retried on
	 * the next call.
	 */
	private static Method getContentNodeMethod; // one per JVM
	private static final String kGetTitleMethodName = "getTitle";
	private static final String kGetObjectIDMethodName = "getObjectID";
	private static final String kGetObjectWriteMethodName = "write";
	private static final String kGetUniqueName = "getUniqueName";
	private static Map getTitleMethods;

	/**
	 * Static but reassigned by every constructor, so the most recently constructed instance's
	 * loader is used for later lookups.
	 */
	private static ClassLoader fClassLoader;
	private static Map pageTitlemap;

	protected static IRegisteredBehavior cleanerBehavior = null;

	protected final IAgent fAgent;
	protected static Locale locale;

	/**
	 * Every construction overwrites the shared loader and locale; the locale is always English.
	 */
	public NewPageTitleTracer(IAgent agent, ClassLoader classLoader) {
		fAgent = agent;
		fClassLoader = classLoader;
		locale = Locale.ENGLISH;

	}

	/**
	 * Returns null when no content node or title can be resolved for the request.
	 */
	public String getPageTitle(Object httpServletRequest) {
		Object contentNode = getContentNode(httpServletRequest);
		if (contentNode == null) {
			return null;
		}

		Object[] parameters = new Object[1];
		parameters[0] = locale;
		Method theMethod = getGetTitleMethod(contentNode, kGetTitleMethodName);
		String pageTitle = new String();
		pageTitle = (String) executeMethod(contentNode, kGetTitleMethodName,
				theMethod, parameters);
		// Without a title there is no name at all, even though the content node was found.
		if (pageTitle == null) {
			return null;
		}

		String pageUniqueID = new String();
		Method theMethod_ObjectID = getGetObjectIDMethod(contentNode,
				kGetObjectIDMethodName);
		Object obj = executeMethod(contentNode, kGetObjectIDMethodName,
				theMethod_ObjectID, new Object[0]);
		// With no object ID the bare title is returned and nothing is recorded in the title map.
		if (obj == null) {
			return pageTitle;
		}

		Method theMethod_ObjectIDImpl = getGetObjectIDImplMethod(obj,
				kGetObjectWriteMethodName);
		pageUniqueID = (String) executeMethod(obj, kGetObjectWriteMethodName,
				theMethod_ObjectIDImpl, new Object[0]);

		String pageUniqueName = null;
		// getUniqueName is optional; on any failure pageUniqueName stays null and the id-only
		// suffix is used below.
		try {
			Method theMethod_ObjectIDImpl1 = getGetObjectIDImplMethod(obj,
					kGetUniqueName);
			pageUniqueName = (String) executeMethod(obj, kGetUniqueName,
					theMethod_ObjectIDImpl1, new Object[0]);
		} catch (Exception e) {

		}

		pageTitlemap = PageNameUIDHashMap.instance();
		String mapPageUID = new String();
		String result = new String(pageTitle);

		// The first page seen with a title keeps the plain title; later pages
		// with the same title get their unique id appended
		mapPageUID = (String) pageTitlemap.get(pageTitle.toString());
		// Example: the first page titled Home with id 12 stores Home -> 12First and gets Home. A
		// later page Home with id 34 and unique name main gets Home(main_34). Page 12 seen again
		// matches 12First and gets Home.
		if (mapPageUID != null) {
			if (mapPageUID.equals(pageUniqueID + "First")) {
				result = pageTitle;
			} else {
				if (pageUniqueName != null) {
					result = pageTitle + "(" + pageUniqueName + "_"
							+ pageUniqueID + ")";
				} else {
					result = pageTitle + "(" + pageUniqueID + ")";
				}

			}
		} else {
			pageTitlemap.put(pageTitle.toString(), pageUniqueID + "First");

		}
		return result.toString();
	}

	/**
	 * Looks up a public no-argument method on the object's runtime class; it is used for both
	 * write and getUniqueName, and nothing is cached.
	 */
	protected Method getGetObjectIDImplMethod(Object object, String methodName) {
		Class theClass = object.getClass();

		Method result = null;
		Class[] paramArray = new Class[0];
		result = getMethodSigniture(theClass, methodName, paramArray, true);
		return result;
	}

	protected Method getGetObjectIDMethod(Object object, String methodName) {
		Class theClass = object.getClass();

		Method result = null;
		Class[] paramArray = new Class[0];
		result = getMethodSigniture(theClass, methodName, paramArray, true);
		return result;
	}

	/**
	 * Caches getTitle(Locale) per runtime class in the shared GetTitleMethodHashMap. A failed
	 * lookup yields null, which reads as not cached, so that class is looked up again next time.
	 */
	protected Method getGetTitleMethod(Object object, String methodName) {

		getTitleMethods = GetTitleMethodHashMap.instance();

		// First check whether we already have a cached Method
		Class theClass = object.getClass();
		Method result = (Method) getTitleMethods.get(theClass);
		if (result == null) {
			// There is no cached method, so find it by reflection
			Class[] paramArray = new Class[] { Locale.class };
			result = getMethodSigniture(object.getClass(), methodName,
					paramArray, true);
			getTitleMethods.put(theClass, result); // Cache for the future
		}

		return result;
	}

	protected Object getContentNode(Object httpServletRequest) {
		Object contentNode = null;
		Method theMethod = getGetContentNodeMethod(httpServletRequest);
		if (theMethod != null) {
			Object[] parameters = new Object[1];
			parameters[0] = httpServletRequest;
			// The target is null because the method is invoked as static, with the request as its
			// only argument.
			contentNode = executeMethod(null, kGetContentNodeMethodName,
					theMethod, parameters);
		}
		return contentNode;
	}

	protected Method getGetContentNodeMethod(Object httpServletRequest) {
		if (getContentNodeMethod == null) {
			Class theClass = null;
			Class httpRequestClass = null;
			try {
				theClass = fClassLoader.loadClass(kWPPhaseUtilsClassName);
				httpRequestClass = fClassLoader
						.loadClass(kHttpRequestClassName);
			} catch (ClassNotFoundException e) {
				fAgent
						.IAgent_getModuleFeedback()
						.error(
								"Error: NewPageTitleTracer a problem loading"
										+ "class: "
										+ kWPPhaseUtilsClassName);
				e.printStackTrace();
			}

			// If WPPhaseUtils could not be loaded, the cache stays null, getContentNode returns
			// null, and getPageTitle returns null.
			if (theClass != null) {
				Class[] paramArray = new Class[1];
				paramArray[0] = httpRequestClass;
				getContentNodeMethod = getMethodSigniture(
						theClass,
						kGetContentNodeMethodName,
						paramArray, false);
			}
		}
		return getContentNodeMethod;
	}

	/**
	 * With publicMethod, getMethod searches public methods including inherited ones; without it,
	 * getDeclaredMethod finds a method of any visibility declared on theClass itself. Missing and
	 * abstract methods are logged and give null.
	 */
	protected Method getMethodSigniture(Class theClass, String methodName,
			Class[] paramArray, boolean publicMethod) {
		// Obtain the method through reflection
		Method method = null;
		try {
			if (publicMethod) {
				method = theClass.getMethod(methodName, paramArray);
			} else {
				method = theClass.getDeclaredMethod(methodName, paramArray);
			}
		} catch (Exception e) {
			fAgent.IAgent_getModuleFeedback().error(
					"Error: NewPageTitleTracer a problem occurred"
							+ "while getting signiture of method "
							+ methodName);
			e.printStackTrace();
		}
		if (method == null) {
			fAgent.IAgent_getModuleFeedback().error(
					"Error: NewPageTitleTracer no " + methodName
							+ " method found");
			return null;
		}

		// Find out if this is an abstract method
		int modifiers = method.getModifiers();
		if (Modifier.isAbstract(modifiers)) {
			fAgent.IAgent_getModuleFeedback().error(
					"Error: NewPageTitleTracer " + methodName
							+ " is an abstract method");
			return null;
		}
		return method;
	}

	private Object executeMethod(Object theObject, String methodName,
			Method theMethod, Object[] parameters) {
		// check whether or not method/object is null
		if (theObject == null && theMethod == null) {
			fAgent.IAgent_getModuleFeedback().error(
					"Error: NewPageTitleTracer Object or method is null:"
							+ methodName);
			return null;
		}

		// Execute the method
		try {
			// Any exception, including one thrown by the invoked method, is logged and turned into
			// a null result.
			return theMethod.invoke(theObject, parameters);
		} catch (Exception e) {
			fAgent.IAgent_getModuleFeedback().error(
					"Error: NewPageTitleTracer a problem occurred"
							+ " while accessing " + methodName);
			e.printStackTrace();
		}

		return null;
	}
}
