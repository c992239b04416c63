/*
 * Groups a log channel, boolean switches and reflection helpers used across the tracers. Each
 * switch is read from the agent's indexed properties on every call rather than cached, and with no
 * agent reachable every switch falls back to its default. The reflection helpers search the class
 * and its superclasses and make members accessible. TibcoReflectionCache builds its per-class
 * cache on findMethod and findField.
 */
package com.dorratra.soaextension.tibcobw;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

/**
 * The TIBCO extension's log, its settings from the agent profile and its reflection helpers.
 */
public class TibcoBWUtils
{
  private static final String kModuleName = "TibcoBW";
  private static final String kPropertyPrefix = "com.dorratra.soaextension.tibcobw.";
  public static final String kMBBSProperty = kPropertyPrefix + "multiboundaryblame.enabled";
  public static final String kCorrelationPrefix = kPropertyPrefix + "correlation.";

  private static final Module kModule = new Module(kModuleName);
  /**
   * Set once an agent is found, then reused. It is guarded by the class lock that getLogger takes.
   */
  private static IModuleFeedbackChannel sLogger;

  /**
   * The agent's log under the module TibcoBW; without an agent, a log of its own.
   */
  public static synchronized IModuleFeedbackChannel getLogger()
  {
    if (sLogger == null)
    {
      IAgent agent = getAgent();
      if (agent == null)
      {
        // This fallback is not stored, so each call without an agent makes a new channel, and a
        // later call can still pick up the agent once it exists.
        return new ApplicationFeedback(kModuleName, false);
      }
      sLogger = new SimpleModuleFeedbackChannel(agent.IAgent_getModuleFeedback(), kModuleName);
    }
    return sLogger;
  }

  private static IAgent getAgent()
  {
    try
    {
      // Any Exception from the shim means no agent; Errors still propagate.
      return AgentShim.getAgent();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static boolean getBooleanProperty(String key, boolean defaultValue)
  {
    IAgent agent = getAgent();
    // Example: with no agent, isMBBSEnabled gives false and correlationHTTPReadEnabled gives true,
    // their defaults.
    return (agent == null) ? defaultValue : agent.IAgent_getIndexedProperties().getBooleanProperty(key, defaultValue);
  }

  public static void handleError(IAgent agent, String key, Throwable thrown)
  {
    // Unlike getLogger, this needs a non-null agent from the caller. It logs at error level under
    // the TibcoBW module.
    agent.IAgent_getModuleFeedback().error(kModule, key, thrown);
  }

  public static String dumpStackTrace(Throwable thrown)
  {
    StringWriter out = new StringWriter();
    thrown.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /**
   * The value with the metric-name separators ':' and '|' replaced by '_'; null gives "".
   */
  public static String formatToBeResourceSafe(String value)
  {
    if (value == null)
    {
      return "";
    }
    // For example "a:b|c" becomes "a_b_c"; other characters pass through unchanged.
    return value.replace(':', '_').replace('|', '_');
  }

  public static Object invokeMethodOnObject(Object target, String methodName) throws NoSuchMethodException, IllegalAccessException,
    InvocationTargetException
  {
    return invokeMethodOnObject(target, methodName, new Class[0], KConstants.EMPTY_OBJECT_ARRAY);
  }

  public static Object invokeMethodOnObject(Object target, String methodName, Class[] types, Object[] args) throws NoSuchMethodException,
    IllegalAccessException, InvocationTargetException
  {
    // The search runs on every call, unlike TibcoReflectionCache. A null target throws
    // NullPointerException here.
    Method method = findMethod(target.getClass(), methodName, types);
    return method.invoke(target, args);
  }

  public static Object invokeMethodOnClass(Class clazz, String methodName) throws NoSuchMethodException, IllegalAccessException,
    InvocationTargetException
  {
    return invokeMethodOnClass(clazz, methodName, new Class[0], KConstants.EMPTY_OBJECT_ARRAY);
  }

  /**
   * Calls a static method.
   */
  public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] types, Object[] args) throws NoSuchMethodException,
    IllegalAccessException, InvocationTargetException
  {
    // A null receiver works only for a static method; an instance method makes invoke throw
    // NullPointerException.
    return findMethod(clazz, methodName, types).invoke(null, args);
  }

  /**
   * The public method, else one declared on the class or a superclass, made accessible.
   */
  static Method findMethod(Class clazz, String methodName, Class[] types) throws NoSuchMethodException
  {
    Method method;
    try
    {
      // getMethod finds public methods, including inherited and interface ones. The fallback walk
      // reaches non-public methods declared on the class or any superclass, but not on interfaces.
      method = clazz.getMethod(methodName, types);
    }
    catch (NoSuchMethodException e)
    {
      method = null;
      for (Class c = clazz; c != null && method == null; c = c.getSuperclass())
      {
        try
        {
          method = c.getDeclaredMethod(methodName, types);
        }
        catch (NoSuchMethodException notHere)
        {
        }
      }
      if (method == null)
      {
        // The exception from getMethod is rethrown, so the caller sees the first failure, not one
        // from the walk.
        throw e;
      }
    }
    // This is applied to public methods too, which lets a public method declared in a non-public
    // class be invoked from outside its package.
    method.setAccessible(true);
    return method;
  }

  /**
   * The field declared on the class or a superclass, made accessible.
   */
  static Field findField(Class clazz, String fieldName) throws NoSuchFieldException
  {
    // The walk stops at the first class declaring the name, so a subclass field hides a superclass
    // field of the same name. Interfaces are not searched.
    for (Class c = clazz; c != null; c = c.getSuperclass())
    {
      try
      {
        Field field = c.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException notHere)
      {
      }
    }
    // The message names the starting class, not the class where the search ended.
    throw new NoSuchFieldException(clazz.getName() + "." + fieldName);
  }

  public static Object getField(Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException
  {
    return findField(target.getClass(), fieldName).get(target);
  }

  /**
   * Whether errors are also counted under the frontend of the job's correlation ID (profile
   * property com.dorratra.soaextension.tibcobw.multiboundaryblame.enabled, default false).
   */
  public static boolean isMBBSEnabled()
  {
    return getBooleanProperty(kMBBSProperty, false);
  }

  // com.dorratra.soaextension.tibcobw.correlation.<http|jms|soap>.<insertion|read>, default true
  public static boolean correlationHTTPInsertionEnabled()
  {
    return getBooleanProperty(kCorrelationPrefix + "http.insertion", true);
  }

  public static boolean correlationHTTPReadEnabled()
  {
    return getBooleanProperty(kCorrelationPrefix + "http.read", true);
  }

  public static boolean correlationJMSInsertionEnabled()
  {
    return getBooleanProperty(kCorrelationPrefix + "jms.insertion", true);
  }

  public static boolean correlationJMSReadEnabled()
  {
    return getBooleanProperty(kCorrelationPrefix + "jms.read", true);
  }

  public static boolean correlationSOAPInsertionEnabled()
  {
    return getBooleanProperty(kCorrelationPrefix + "soap.insertion", true);
  }

  public static boolean correlationSOAPReadEnabled()
  {
    return getBooleanProperty(kCorrelationPrefix + "soap.read", true);
  }

  /**
   * A Hawk monitor switch from the agent profile, default false.
   */
  public static boolean getHawkPropertyValue(String key)
  {
    return getBooleanProperty(key, false);
  }
}
