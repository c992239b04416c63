/*
 * Static helpers for the service-bus tracers: a module logger that falls back to standard output
 * when no agent runs, warning logging with optional stack traces, reflective method and field
 * access on host objects, renaming of resource names and URLs for metric paths, and four
 * correlation switches read from the agent's properties. The replacement characters and tokens
 * used for renaming come from KConstants.
 */
package com.dorratra.powerpack.alsb;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Logging, reflection and name helpers shared by the service bus tracers and name formatters, and
 * the profile switches of correlation through HTTP headers and SOAP headers (all on unless the
 * profile sets them to false).
 */
public class ALSBUtils implements KConstants {
	/**
	 * Name of the Module all log lines here are tagged with, and of the logger channels.
	 */
	public static final String kModuleName = "ALSB";
	/**
	 * Agent property names read through isEnabled, one for each direction and transport of
	 * correlation.
	 */
	public static final String kCorrelationHTTPReadProperty = "introscope.agent.alsb.correlation.http.read.enabled";
	public static final String kCorrelationHTTPInsertionProperty = "introscope.agent.alsb.correlation.http.insert.enabled";
	public static final String kCorrelationSOAPReadProperty = "introscope.agent.alsb.correlation.soap.read.enabled";
	public static final String kCorrelationSOAPInsertionProperty = "introscope.agent.alsb.correlation.soap.insert.enabled";

	private static final Module kModule = new Module(kModuleName);
	/**
	 * The cached agent-backed logger; volatile so that a logger bound by refreshLogLevels on one
	 * thread is seen by others. It stays null while no agent is available.
	 */
	private static volatile IModuleFeedbackChannel sLogger;

	public static Module getModule() {
		return kModule;
	}

	public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException {
		return AgentShim.getAgent().IAgent_getModuleFeedback();
	}

	/**
	 * The agent's log under this module; standard output while no agent runs.
	 */
	public static IModuleFeedbackChannel getLogger() {
		// Reads the volatile field once, so the null check and the return see the same value.
		IModuleFeedbackChannel logger = sLogger;
		if (logger == null)
			logger = refreshLogLevels();
		return logger;
	}

	/**
	 * Binds the logger again to the agent's current log, so that it logs at that log's levels.
	 */
	public static IModuleFeedbackChannel refreshLogLevels() {
		IModuleFeedbackChannel logger;
		try {
			// Each call builds a new wrapper around the agent's current feedback channel and
			// replaces the cached one.
			logger = new SimpleModuleFeedbackChannel(getAgentLogger(), kModuleName);
		} catch (AgentNotAvailableException e) {
			return new SystemOutFeedbackChannel(kModuleName);
		}
		sLogger = logger;
		return logger;
	}

	/**
	 * Logs a warning with the localized text of key (or the throwable where key is null), and the
	 * throwable itself when verbose logging is on.
	 */
	public static void handleError(IAgent agent, String localizedKey, Throwable t) {
		// When a key is given, the message is the agent's localized text for it and agent must be
		// non-null. With a null key, agent is not used and the message is the throwable's
		// toString, or "null".
		String message = (localizedKey == null) ? String.valueOf(t) : agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey);
		IModuleFeedbackChannel logger = getLogger();
		// The throwable is attached only at verbose level; at other levels only the message is
		// logged.
		if (logger.isVerboseEnabled(kModule))
			logger.warn(kModule, message, t);
		else
			logger.warn(kModule, message);
	}

	public static Object invokeMethodOnObject(Object object, String methodName) throws NoSuchMethodException, IllegalAccessException,
		InvocationTargetException {
		// A shortcut for a public method that takes no arguments.
		return invokeMethodOnObject(object, methodName, new Class[0], new Object[0]);
	}

	/**
	 * Calls the public method (declared or inherited) of the object's class.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
		throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getMethod finds only public methods, declared or inherited, with exactly these parameter
		// types. An exception thrown by the method comes back wrapped in
		// InvocationTargetException.
		Method method = object.getClass().getMethod(methodName, parameterTypes);
		return method.invoke(object, args);
	}

	/**
	 * The value of the field, of any access, declared by the object's class or one of its
	 * superclasses.
	 */
	public static Object getField(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
		// Walks from the object's own class up through its superclasses, so a field declared in
		// the class nearest the object wins over one of the same name higher up.
		for (Class clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				// setAccessible lets private and protected fields be read as well.
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the field; interfaces are not searched.
		throw new NoSuchFieldException(fieldName);
	}

	/**
	 * Loads the class through the class loader of the invocation object, where the host's classes
	 * are visible.
	 */
	public static Class getClassFromInvocationObjectLoader(String className, InvocationData data) throws ClassNotFoundException {
		// initialize is false, so the class's static initializers do not run here.
		return Class.forName(className, false, data.getInvocationObject().getClass().getClassLoader());
	}

	/**
	 * Replaces ':' by '_', e.g. "Mod:Op" becomes "Mod_Op".
	 */
	public static String formatToBeResourceSafe(String value) {
		// Which characters count as illegal and what replaces them both come from KConstants.
		return StringUtils.replaceIllegalChars(value, kIllegalResourceChars, kResourceReplacementChar);
	}

	/**
	 * Replaces each character of kURLTokens by "_", e.g. "http://h:80/a" becomes "http_//h_80/a".
	 */
	public static String formatURLToBeResourceSafe(String url) {
		// A null URL passes through as null instead of failing.
		if (url == null)
			return null;
		StringBuilder result = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// indexOf on the token string tests each character for membership; a match is replaced
			// by the whole replacement string.
			if (kURLTokens.indexOf(c) >= 0)
				result.append(kURLTokenReplacementString);
			else
				result.append(c);
		}
		return result.toString();
	}

	/**
	 * Each switch rereads its property from the agent on every call.
	 */
	public static boolean correlationHTTPReadEnabled() {
		return isEnabled(kCorrelationHTTPReadProperty);
	}

	public static boolean correlationHTTPInsertionEnabled() {
		return isEnabled(kCorrelationHTTPInsertionProperty);
	}

	public static boolean correlationSOAPReadEnabled() {
		return isEnabled(kCorrelationSOAPReadProperty);
	}

	public static boolean correlationSOAPInsertionEnabled() {
		return isEnabled(kCorrelationSOAPInsertionProperty);
	}

	/**
	 * True unless the agent profile sets the property to false; false without an agent.
	 */
	private static boolean isEnabled(String property) {
		try {
			return AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty(property, true);
		} catch (AgentNotAvailableException e) {
			// With no agent, correlation is off in every direction, for reading and for insertion
			// alike.
			return false;
		}
	}
}
