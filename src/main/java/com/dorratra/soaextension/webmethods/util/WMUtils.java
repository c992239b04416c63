/*
 * Gives the tracers static helpers for logging, profile switches and reflective access to server
 * classes, which are loaded by name at run time. Logging goes to the agent's feedback channel, or
 * to a console fallback made once. The switches and the config folder read the agent profile. The
 * reflective helpers load a class, find a public method or any declared field, make it accessible
 * and call it, passing every checked exception up to the caller.
 */
package com.dorratra.soaextension.webmethods.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.resource.IResource;

/**
 * Shared helpers of the webMethods tracers: the log, the correlation switches of the agent profile
 * and reflective calls on the Integration Server's classes (IData through ValuesEmulator, web
 * service descriptors, business-process steps).
 */
public class WMUtils
{
	/**
	 * Profile keys read through isEnabled; a key missing from the profile counts as on.
	 */
	public static final String kCorrelationHTTPInsertion = "com.dorratra.wm.correlation.http.insertion.enabled";
	public static final String kCorrelationHTTPRead = "com.dorratra.wm.correlation.http.read.enabled";
	public static final String kCorrelationSOAPInsertion = "com.dorratra.wm.correlation.soap.insertion.enabled";
	public static final String kCorrelationSOAPRead = "com.dorratra.wm.correlation.soap.read.enabled";

	private static final String kIData = "com.wm.data.IData";
	private static final String kValuesEmulator = "com.wm.data.ValuesEmulator";
	private static final String kNSName = "com.wm.lang.ns.NSName";
	private static final String kNamespace = "com.wm.app.b2b.server.ns.Namespace";
	private static final String kInvokeState = "com.wm.app.b2b.server.InvokeState";

	/**
	 * Made on the first call without an agent and then reused; getLogger's lock keeps two threads
	 * from each making one.
	 */
	private static IModuleFeedbackChannel sFallbackLogger;

	private WMUtils()
	{
	}

	/**
	 * A missing agent becomes null instead of an exception; getLogger, isEnabled and
	 * getConfigFilePath each test for it.
	 */
	private static IAgent getAgent()
	{
		try
		{
			return AgentShim.getAgent();
		}
		catch (AgentNotAvailableException e)
		{
			return null;
		}
	}

	/**
	 * The agent's log; without an agent, a log on the console.
	 */
	public static synchronized IModuleFeedbackChannel getLogger()
	{
		// The agent is looked up on every call, so once one is available its log is used even if
		// the fallback was made earlier.
		IAgent agent = getAgent();
		if (agent != null)
			return agent.IAgent_getModuleFeedback();
		if (sFallbackLogger == null)
			sFallbackLogger = new ApplicationFeedback("webMethods", false);
		return sFallbackLogger;
	}

	public static boolean isDebugLogging()
	{
		return getLogger().isDebugEnabled();
	}

	/**
	 * Logs a tracer's failure under its key; the traced call goes on.
	 */
	public static void handleError(IAgent agent, String key, Throwable thrown)
	{
		// The message is the key, then ": ", then the throwable's toString; the throwable itself
		// is passed as well.
		IModuleFeedbackChannel log = (agent != null) ? agent.IAgent_getModuleFeedback() : getLogger();
		log.error(key + ": " + thrown, thrown);
	}

	private static boolean isEnabled(String key)
	{
		IAgent agent = getAgent();
		if (agent == null)
			return false;
		// Without an agent every switch is off. With an agent, the default "true" covers a missing
		// key, and only a trimmed value of "false", in any case, turns a switch off; "no" or "0"
		// leave it on.
		return !"false".equalsIgnoreCase(agent.IAgent_getIndexedProperties().getTrimmedProperty(key, "true"));
	}

	public static boolean correlationHTTPInsertionEnabled()
	{
		return isEnabled(kCorrelationHTTPInsertion);
	}

	public static boolean correlationHTTPReadEnabled()
	{
		return isEnabled(kCorrelationHTTPRead);
	}

	public static boolean correlationSOAPInsertionEnabled()
	{
		return isEnabled(kCorrelationSOAPInsertion);
	}

	public static boolean correlationSOAPReadEnabled()
	{
		return isEnabled(kCorrelationSOAPRead);
	}

	/**
	 * The folder of the agent profile, where wmExtension.config is looked for; null without one.
	 */
	public static String getConfigFilePath()
	{
		IAgent agent = getAgent();
		if (agent == null)
			return null;
		IResource profile = agent.IAgent_getConfigurationResource();
		if (profile == null || profile.IResource_getLocation() == null)
			return null;
		// getAbsoluteFile comes first so that a bare relative name still has a parent. For
		// example, "agent.profile" resolves against the working directory and that directory is
		// returned, where getParentFile alone would give null.
		File parent = new File(profile.IResource_getLocation()).getAbsoluteFile().getParentFile();
		return (parent == null) ? null : parent.getPath();
	}

	/**
	 * The name with the characters that separate resources and metrics ('|' and ':') made into '_'.
	 */
	public static String formatToBeResourceSafe(String name)
	{
		if (name == null)
			return null;
		// Example: "a|b:c" becomes "a_b_c"; null passes through unchanged.
		return name.replace('|', '_').replace(':', '_');
	}

	private static Class<?> loadClass(String name) throws ClassNotFoundException
	{
		// The thread's context loader is tried first, without initializing the class. If it cannot
		// find the name, Class.forName(name) retries with the loader of WMUtils, and that path
		// does initialize the class.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try
		{
			return Class.forName(name, false, loader);
		}
		catch (ClassNotFoundException e)
		{
			return Class.forName(name);
		}
	}

	private static Object invoke(Method method, Object target, Object[] args) throws IllegalAccessException, InvocationTargetException
	{
		// Lets a public method declared on a non-public class be invoked, which Method.invoke
		// would otherwise reject with IllegalAccessException.
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	public static Object invokeMethodOnObject(Object target, String methodName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return invokeMethodOnObject(target, methodName, new Class[0], new Object[0]);
	}

	public static Object invokeMethodOnObject(Object target, String methodName, Class[] parameterTypes, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// getMethod sees only public methods of the target's runtime class, inherited ones
		// included, matched by exact parameter types. A null target throws NullPointerException.
		return invoke(target.getClass().getMethod(methodName, parameterTypes), target, args);
	}

	public static Class getIDataClass() throws ClassNotFoundException
	{
		return loadClass(kIData);
	}

	private static Object invokeOnValuesEmulator(String methodName, Class[] parameterTypes, Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// A null target makes this a static call, so only static ValuesEmulator methods are
		// reached this way.
		return invoke(loadClass(kValuesEmulator).getMethod(methodName, parameterTypes), null, args);
	}

	/**
	 * ValuesEmulator.get(IData, String): args are the IData and the key.
	 */
	public static Object invokeGetOnValuesEmulator(Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// Example: args of { pipeline, "name" } read the value stored under "name" in that IData.
		return invokeOnValuesEmulator("get", new Class[] { getIDataClass(), String.class }, args);
	}

	public static String invokeGetStringOnValuesEmulator(Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return (String) invokeOnValuesEmulator("getString", new Class[] { getIDataClass(), String.class }, args);
	}

	/**
	 * ValuesEmulator.put with the given parameter types (IData, String, Object).
	 */
	public static Object invokePutOnValuesEmulator(Class[] parameterTypes, Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// getMethod matches the types exactly, so they must be the declared parameter types, not
		// the classes of the values in args.
		return invokeOnValuesEmulator("put", parameterTypes, args);
	}

	public static Object invokeRemoveOnValuesEmulator(Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return invokeOnValuesEmulator("remove", new Class[] { getIDataClass(), String.class }, args);
	}

	/**
	 * NSName.create(String): the namespace name of a service or descriptor.
	 */
	public static Object invokeCreateOnName(Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return invoke(loadClass(kNSName).getMethod("create", new Class[] { String.class }), null, args);
	}

	/**
	 * Namespace.getWSDesc(NSName): the web service descriptor of that name, or null.
	 */
	public static Object invokeGetWSDescOnNamespace(Object[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return invoke(loadClass(kNamespace).getMethod("getWSDesc", new Class[] { loadClass(kNSName) }), null, args);
	}

	public static Method getTargetNSonWSD(Object wsd) throws NoSuchMethodException
	{
		return wsd.getClass().getMethod("getTargetNamespace", new Class[0]);
	}

	public static Method getFindBinderonWSD(Object wsd, Class[] parameterTypes) throws NoSuchMethodException
	{
		return wsd.getClass().getMethod("findBinder", parameterTypes);
	}

	private static Field getDeclaredField(Object target, String name) throws NoSuchFieldException
	{
		// Walks from the runtime class up through its superclasses, so a private field of a parent
		// is found too. When no class declares the name, the exception from the last class tried,
		// Object, is rethrown.
		Class<?> cls = target.getClass();
		while (true)
		{
			try
			{
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
				cls = cls.getSuperclass();
				if (cls == null)
					throw e;
			}
		}
	}

	/**
	 * The field of a web service implementation that holds its descriptor.
	 */
	public static Field getWsdField(Object wsImpl) throws NoSuchFieldException
	{
		return getDeclaredField(wsImpl, "wsd");
	}

	public static Field getSoapActionField(Object wsImpl) throws NoSuchFieldException
	{
		return getDeclaredField(wsImpl, "soapAction");
	}

	public static Field getSoapMessageField(Object wsImpl) throws NoSuchFieldException
	{
		return getDeclaredField(wsImpl, "soapMessage");
	}

	/**
	 * The name of the web service descriptor the calling thread runs: the service of its current
	 * invoke state.
	 */
	public static String getWsdNameForVersion8x() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// getCurrentState is called statically. A null state or a null service yields null;
		// otherwise the service's toString is the name.
		Object state = invoke(loadClass(kInvokeState).getMethod("getCurrentState", new Class[0]), null, new Object[0]);
		if (state == null)
			return null;
		Object service = invokeMethodOnObject(state, "getService");
		return (service == null) ? null : service.toString();
	}

	/**
	 * Whether the step's definition (field sdef) ends a subprocess.
	 */
	public static boolean getIsSubEnd(Object step) throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// A step with no sdef field throws NoSuchFieldException, and a null definition throws
		// NullPointerException from getClass. A null getSubEnd result counts as false.
		Object definition = getDeclaredField(step, "sdef").get(step);
		Object subEnd = invokeMethodOnObject(definition, "getSubEnd");
		return (subEnd != null) && ((Boolean) subEnd).booleanValue();
	}
}
