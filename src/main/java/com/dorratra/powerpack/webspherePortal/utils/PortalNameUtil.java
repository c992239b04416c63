/*
 * Decides whether a request belongs to a virtual portal and resolves that portal's name, using
 * reflection on portal classes loaded from the class loader given to the constructor.
 * getPortalType calls isVirtualPortalIDSet(request). getVirtualPortalName calls
 * getVirtualPortalID(request), then getUniqueName on the returned ID, strips a "wps.vp." prefix
 * and caches the result per ID. Each step looks its method up again through getMethodSigniture and
 * calls it through executeMethod, and both log and return null on failure. The class loader is
 * static, so each new instance replaces it for all instances.
 */
package com.dorratra.powerpack.webspherePortal.utils;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class PortalNameUtil {
  
  /**
   * Holds only the result of the latest getPortalType call on this instance.
   */
  private String portalType = "normal";
  
  /**
   * Cache shared by all instances, keyed by the virtual portal ID object; entries are never
   * removed, and failed lookups are not cached, so they are tried again on later calls.
   */
  private static Map<Object, String> virtualPortalIdToNameMap = new ConcurrentHashMap<Object, String>();
  private static final Module kModule    = new Module( "PortalNameUtil" );
  /**
   * Static but set by each constructor, so every instance uses the loader that was supplied most
   * recently.
   */
  private static ClassLoader fClassLoader;

  private static final String kVirtualPortalIdentificationClassName = "com.ibm.wps.services.vpmapping.VirtualPortalIdentification";
  private static final String kHttpServletRequestClassName = "javax.servlet.http.HttpServletRequest";
  private static final String kObjectIDBaseImplClassName = "com.ibm.wps.datastore.id.ObjectIDBaseImpl";
  private static final String kIsVirtualPortalIDSetMethodName = "isVirtualPortalIDSet";
  private static final String kgetVirtualPortalIDMethodName = "getVirtualPortalID";
  private static final String kgetUniqueNameMethodName = "getUniqueName";
  
  private static final String kVirtualPortalPrefix = "wps.vp.";
  
  protected final IAgent fAgent;
  
  public PortalNameUtil(IAgent agent, ClassLoader classLoader) {
      fAgent = agent;
      fClassLoader= classLoader;
  }
  
  
  public String getPortalType(Object httpServletRequest) {
      Object isVirtual = isVirtualPortal(httpServletRequest);
      // Only a Boolean TRUE result gives "virtual"; a null from any failed step gives "normal".
      if ((isVirtual != null) && ((Boolean) isVirtual).booleanValue()) {
        portalType = "virtual";
      } else {
        portalType = "normal";
      }
    return portalType;
  }

  private Object isVirtualPortal(Object httpServletRequest)
  {
    Object result = null;
    Method theMethod = isVirtualPortalMethod(httpServletRequest);
    if (theMethod != null)
    {
      Object[] parameters = new Object[1];
      parameters[0] = httpServletRequest;
      // A null receiver is passed, so the call succeeds only when the portal method is static;
      // otherwise reflection throws, executeMethod logs it, and the result is null.
      result = executeMethod(null,
        kIsVirtualPortalIDSetMethodName, theMethod,
        parameters);
    }
    return result;
  }
  
  
  private Method isVirtualPortalMethod(Object httpServletRequest)
  {
    Method isVirtualPortalIDSetMethod = null;
    Class theClass = null;
    Class httpRequestClass = null;
    try {
      theClass = fClassLoader.loadClass(kVirtualPortalIdentificationClassName);
      httpRequestClass = fClassLoader.loadClass(kHttpServletRequestClassName);
    } catch (ClassNotFoundException e) {
      fAgent.IAgent_getModuleFeedback().error("Error: " + "PortalNameUtil" + " a problem loading" +
        "class: " + kVirtualPortalIdentificationClassName);
    }
    if (theClass != null) {
      Class[] paramArray = new Class[1];
      paramArray[0] = httpRequestClass;
      // publicMethod is false, so the method must be declared directly on the identification
      // class, at any access level.
      isVirtualPortalIDSetMethod = getMethodSigniture(theClass,
        kIsVirtualPortalIDSetMethodName, paramArray, false);
    }
    return isVirtualPortalIDSetMethod;
  }
  
  public String getVirtualPortalName(Object httpServletRequest)
  {
    // Returned when no ID can be obtained or when getUniqueName yields nothing.
    String portalName = "Unknown Portal";
    Object objectID = getVirtualPortalId(httpServletRequest);
    if (objectID != null) { 
      // On a cache hit the reflective name lookup is skipped entirely.
      portalName = virtualPortalIdToNameMap.get(objectID);
      if (portalName == null) {
        Object portalNameObject = getVPortalName(objectID);
        if (portalNameObject != null) {
          portalName = (String) portalNameObject;
          if (portalName.startsWith(kVirtualPortalPrefix)) {
            // Example: a unique name of "wps.vp.sales" is cached and returned as "sales"; a name
            // without the prefix is kept as it is.
            portalName = portalName.substring(kVirtualPortalPrefix.length());
          }
          virtualPortalIdToNameMap.put(objectID, portalName);
        }
      }
    }
    else
    {
      // Logged at debug level only, since a missing ID still gives a usable default name.
      fAgent.IAgent_getModuleFeedback().debug(kModule, "VirtualPortalID is null. Virtual Portal name is set to " + portalName);
    }
    return portalName;
  }
  
  private Object getVirtualPortalId(Object httpServletRequest)
  {
    Object objectID = null;
    Method theMethod = getVirtualPortalIdMethod(httpServletRequest);
    if (theMethod != null)
    {
      Object[] parameters = new Object[1];
      parameters[0] = httpServletRequest;
      objectID = executeMethod(null, kgetVirtualPortalIDMethodName,
              theMethod, parameters);
    }
    return objectID;
  }
  
  private Method getVirtualPortalIdMethod(Object httpServletRequest)
  {
    Method getVirtualPortalIDMethod = null;
    Class theClass = null;
    Class httpRequestClass = null;
    try {
      theClass = fClassLoader.loadClass(kVirtualPortalIdentificationClassName);
      httpRequestClass = fClassLoader.loadClass(kHttpServletRequestClassName);
    } catch (ClassNotFoundException e) {
      fAgent.IAgent_getModuleFeedback().error("Error: " + "PortalNameUtil" + " a problem loading" +
        "class: " + kVirtualPortalIdentificationClassName);
    }
    if (theClass != null) {
      Class[] paramArray = new Class[1];
      paramArray[0] = httpRequestClass;
      getVirtualPortalIDMethod = getMethodSigniture(theClass,
              kgetVirtualPortalIDMethodName, paramArray, false);
    }
    return getVirtualPortalIDMethod;
  }
  
  private Object getVPortalName(Object objectID) {
    Object portalName = null;
    Method theMethod = getVPortalNameMethod(objectID);
    if (theMethod != null) {
      Object[] parameters = new Object[0];
      // getUniqueName is invoked on the ID object itself, so the ID must be an instance of the
      // class that declares it, or the call fails and null is returned.
      portalName = executeMethod(objectID,
              kgetUniqueNameMethodName, theMethod, parameters);
    }
    return portalName;
  }
  
  private Method getVPortalNameMethod(Object objectID)
  {
    Method getUniqueNameMethod = null;
    Class theClass = null;
    try {
      theClass = fClassLoader.loadClass(kObjectIDBaseImplClassName);
    } catch (ClassNotFoundException e) {
      fAgent.IAgent_getModuleFeedback().error("Error: " + "PortalNameUtil" + " a problem loading" +
        "class: " + kObjectIDBaseImplClassName);
    }
    if (theClass != null) {
      Class[] paramArray = new Class[0];
      getUniqueNameMethod = getMethodSigniture(theClass,
              kgetUniqueNameMethodName, paramArray, false);
    }
    return getUniqueNameMethod;
  }
  
  /**
   * When publicMethod is true it uses getMethod, which finds public methods including inherited
   * ones; otherwise it uses getDeclaredMethod, which finds only this class's own methods at any
   * access level. Lookup failures are logged at error level, with the exception at debug level,
   * and null is returned for a missing or abstract method.
   */
  protected Method getMethodSigniture(Class theClass, String methodName, Class[] paramArray, boolean publicMethod) {
    Method method = null;

    try {
      if (publicMethod)
        method = theClass.getMethod(methodName, paramArray);
      else {
        method = theClass.getDeclaredMethod(methodName, paramArray);
      }
    }
    catch (Exception e) {
      fAgent.IAgent_getModuleFeedback().error(kModule,
        "Error: " + "PortalNameUtil" + " a problem occurred" + 
        "while getting signiture of method " + methodName);
      fAgent.IAgent_getModuleFeedback().debug(kModule,
        "Error: " + "PortalNameUtil" + " a problem occurred" + 
        "while getting signiture of method " + methodName, e);
    }

    if (method == null) {
      fAgent.IAgent_getModuleFeedback().error(kModule,
        "Error: " + "PortalNameUtil" + " no " + methodName + 
        " method found");

      return null;
    }
    int modifiers = method.getModifiers();
    if (Modifier.isAbstract(modifiers)) {
      fAgent.IAgent_getModuleFeedback().error(kModule,
        "Error: " + "PortalNameUtil" + " " + methodName + 
        " is an abstract method");

      return null;
    }
    return method;
  }
  

  /**
   * Invokes the method with the given receiver and arguments. Any exception is logged at error
   * level and again with its stack at debug level, and null is returned, so callers treat a
   * failure like an absent result.
   */
  private Object executeMethod(Object theObject, String methodName, Method theMethod, Object[] parameters)
  {
    if ((theObject == null) && (theMethod == null)) {
      fAgent.IAgent_getModuleFeedback().error(kModule, "Error: " + "PortalNameUtil" 
                + " Object or method is null:" + methodName);
      return null;
    }
    try {
      return theMethod.invoke(theObject, parameters);
    }
    catch (Exception e) {
      fAgent.IAgent_getModuleFeedback().error(kModule,
        "Error: " + "PortalNameUtil" + " a problem occurred while accessing " + methodName);
      fAgent.IAgent_getModuleFeedback().debug(kModule,
        "Error: " + "PortalNameUtil" + " a problem occurred while accessing " + methodName, e);
    }
    return null;
  }

}
