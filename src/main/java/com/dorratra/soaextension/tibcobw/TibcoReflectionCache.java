/*
 * Resolves each host field or method once per class name and member signature, and keeps it in one
 * of two static maps. Repeated trace calls then skip the superclass search in TibcoBWUtils. Every
 * accessor takes the same path through the private helpers: build a key from the target's runtime
 * class, look it up under that map's lock, resolve and store on a miss, then read or invoke
 * outside the lock. Accessors differ only in the member name and in whether they return the
 * member, its value or a call's result.
 */
package com.dorratra.soaextension.tibcobw;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reflection on the engine's objects, with each field and method looked up once per class. The
 * name after the last '_' of an accessor is the host field or method it reaches; getF_ accessors
 * give the field's value (or the Field where callers read and write it), getM_ accessors call the
 * method (or give the Method where callers call it themselves).
 */
public class TibcoReflectionCache
{
  /**
   * Keys are "class name#field name"; for example, field m on class p.Job is cached under
   * "p.Job#m". Values are Fields already made accessible.
   */
  private static final Map<String, Field> sFields = new HashMap<String, Field>();
  /**
   * Keys add each parameter type after a comma, so overloads get separate entries. For example,
   * getHeader taking one String on class p.C keys as "p.C#getHeader,java.lang.String".
   */
  private static final Map<String, Method> sMethods = new HashMap<String, Method>();
  /**
   * A shared empty type array for no-argument lookups. It gives a key with no type suffix, such as
   * "p.C#getName".
   */
  private static final Class[] kNoTypes = new Class[0];

  private static Field field(Object target, String name) throws NoSuchFieldException
  {
    // Keyed by the target's runtime class, so a subclass gets its own entry even for an inherited
    // field.
    String key = target.getClass().getName() + "#" + name;
    synchronized (sFields)
    {
      // A failed lookup throws before the put, so misses are never cached and are retried on every
      // call.
      Field field = sFields.get(key);
      if (field == null)
      {
        // The search runs while holding the lock, so two threads never resolve the same key twice,
        // though first-time lookups of other keys wait meanwhile.
        field = TibcoBWUtils.findField(target.getClass(), name);
        sFields.put(key, field);
      }
      return field;
    }
  }

  private static Method method(Object target, String name, Class[] types) throws NoSuchMethodException
  {
    // Parameter types must be part of the key, since findMethod tells overloads apart by them.
    StringBuilder key = new StringBuilder(target.getClass().getName()).append('#').append(name);
    for (Class type : types)
      key.append(',').append(type.getName());
    synchronized (sMethods)
    {
      Method method = sMethods.get(key.toString());
      if (method == null)
      {
        method = TibcoBWUtils.findMethod(target.getClass(), name, types);
        sMethods.put(key.toString(), method);
      }
      return method;
    }
  }

  private static Object value(Object target, String name) throws NoSuchFieldException, IllegalAccessException
  {
    // The Field is fetched under the lock but read outside it; a null field value is returned as
    // is.
    return field(target, name).get(target);
  }

  private static Object call(Object target, String name) throws NoSuchMethodException, IllegalAccessException,
    InvocationTargetException
  {
    // An exception thrown by the host method arrives wrapped in InvocationTargetException.
    return method(target, name, kNoTypes).invoke(target, KConstants.EMPTY_OBJECT_ARRAY);
  }

  private static Object call(Object target, String name, Class[] types, Object[] args) throws NoSuchMethodException,
    IllegalAccessException, InvocationTargetException
  {
    // args must match types in number and order. A mismatch fails at invoke with
    // IllegalArgumentException after the method is already cached.
    return method(target, name, types).invoke(target, args);
  }

  /**
   * Returns the Field rather than its value; the name comes from KConstants.kF_Job_M.
   */
  public static Field getF_Job_M(Object target) throws NoSuchFieldException
  {
    return field(target, KConstants.kF_Job_M);
  }

  public static Field getF_JobData_processInstanceVars(Object target) throws NoSuchFieldException
  {
    return field(target, "processInstanceVars");
  }

  public static Field getF_CallProcessActivity_processName(Object target) throws NoSuchFieldException
  {
    return field(target, "processName");
  }

  /**
   * Looks up the same name as getF_CallProcessActivity_processName. The two share a cache entry
   * only when called on the same class.
   */
  public static Field getF_CallCustomProcessActivity_processName(Object target) throws NoSuchFieldException
  {
    return field(target, "processName");
  }

  /**
   * Resolves the same no-argument getWorkflow as getM_Task_getWorkflow; which cache entry is used
   * depends only on the target's class.
   */
  public static Method getKM_Job_getWorkflow(Object target) throws NoSuchMethodException
  {
    return method(target, "getWorkflow", kNoTypes);
  }

  public static Method getM_Task_getWorkflow(Object target) throws NoSuchMethodException
  {
    return method(target, "getWorkflow", kNoTypes);
  }

  public static Method getM_Workflow_getName(Object target) throws NoSuchMethodException
  {
    return method(target, "getName", kNoTypes);
  }

  public static Method getM_Attribute_getStringValue(Object target) throws NoSuchMethodException
  {
    return method(target, "getStringValue", kNoTypes);
  }

  /**
   * Value accessors read through value(), so each call does a map lookup under the lock and then a
   * Field.get.
   */
  public static Object getF_SoapSendReceiveActivity_requestor(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "requestor");
  }

  public static Object getF_SoapRequestor_operationName(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "operationName");
  }

  public static Object getF_SoapRequestor_ISoapServiceConfig(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "ISoapServiceConfig");
  }

  public static Object getF_SoapRequestor_SoapEngineConfig(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "SoapEngineConfig");
  }

  public static Object getF_SoapHttpRequestor_SoapEndpointConfig(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "SoapEndpointConfig");
  }

  public static Object getF_SoapEndpointConfiguration_kString(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "kString");
  }

  public static Object getF_SoapEngineConfig_urlToServiceConfigListMap(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "urlToServiceConfigListMap");
  }

  public static Object getF_SoapCommonConfig_wsdlNamespace(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "wsdlNamespace");
  }

  public static Object getF_SoapServiceConfigAdapter_endpointName(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    // Uses a literal with the same text as KConstants.kF_SoapServiceConfigAdapter_endpointName.
    return value(target, "endpointName");
  }

  public static Object getF_DefaultSoapApplication_bodySoaplet(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "bodySoaplet");
  }

  public static Object getF_DefaultSoapApplication_headerSoaplet(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "headerSoaplet");
  }

  public static Object getF_XDataAdapterSoaplet_operationName(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "operationName");
  }

  public static Object getF_XDataAdapterSoaplet_ISoapServiceConfig(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "ISoapServiceConfig");
  }

  public static Object getF_DefaultXDataSoapletFinisher_ISoapServiceConfig(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "ISoapServiceConfig");
  }

  public static Object getF_DefaultXDataSoapletFinisher_SoapMessage(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "SoapMessage");
  }

  public static Object getF_DefaultXDataSoapletFinisher_OperationContext(Object target) throws NoSuchFieldException, IllegalAccessException
  {
    return value(target, "OperationContext");
  }

  /**
   * These call accessors are tied to no host class, so any object passed is searched for a
   * no-argument method of that name.
   */
  public static Object getM_getCurrentTrack(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getCurrentTrack");
  }

  public static Object getM_getFullTaskName(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getFullTaskName");
  }

  public static Object getM_getData(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getData");
  }

  public static Object getM_SoapServiceConfig_getConcreteWsdlNamespace(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getConcreteWsdlNamespace");
  }

  public static Object getM_ExpandedName_getNamespaceURI(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getNamespaceURI");
  }

  public static Object getM_OperationContext_getOperationName(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getOperationName");
  }

  public static Object getM_MessageContext_getSoapMessage(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getSoapMessage");
  }

  /**
   * The only SoapMessage accessor that returns the Method instead of calling it.
   */
  public static Method getM_SoapMessage_getSoapHeaderBlocks(Object target) throws NoSuchMethodException
  {
    return method(target, "getSoapHeaderBlocks", kNoTypes);
  }

  public static Object getM_SoapMessage_getTransportContext(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getTransportContext");
  }

  public static Object getM_TransportContext_getTransportUri(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getTransportUri");
  }

  public static Object getM_TransportContext_getUrl(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getUrl");
  }

  public static Object getM_XinXmlElement_getElement(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getElement");
  }

  public static Object getM_XinXmlElement_getXmlCursor(Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getXmlCursor");
  }

  /**
   * The parameterized accessors pass the caller's types into the key and args to invoke. For
   * example, types {String.class} with args {"name"} caches the method as
   * "<class>#getObjectProperty,java.lang.String".
   */
  public static Object getM_getObjectProperty(Object target, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getObjectProperty", types, args);
  }

  public static Object getM_addRequestHeader(Object target, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "addRequestHeader", types, args);
  }

  public static Object getM_getHeader(Object target, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getHeader", types, args);
  }

  public static Object getM_XiNode_getAttribute(Object target, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "getAttribute", types, args);
  }

  public static Object getM_XmlCursor_createElement(Object target, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "createElement", types, args);
  }

  /**
   * As with the others, a method the host class lacks surfaces as NoSuchMethodException from
   * findMethod, and nothing is cached.
   */
  public static Object getM_XmlCursor_setAttributeStringValue(Object target, Class[] types, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return call(target, "setAttributeStringValue", types, args);
  }
}
