package com.dorratra.powerpack.common.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base for tracers that call methods of traced objects through reflection, finding each method by
 * its index in the static m_methodCache.
 */
public abstract class PPAbstractTracer extends BlamePointTracer {

	/**
	 * Shared empty arrays for looking up and invoking no-argument methods without allocating on
	 * each call.
	 */
	static final public Class[] kEmptyClassArray = new Class[0];

	static final public Object[] kEmptyObjectArray = new Object[0];

	// servlet API class names
	protected static final String kstClassName_HttpServletRequest = "javax.servlet.http.HttpServletRequest";

	protected static final String kstClassName_HttpServletResponse = "javax.servlet.http.HttpServletResponse";

	protected static final String kstClassName_HttpServletResponseWrapper = "javax.servlet.http.HttpServletResponseWrapper";

	/**
	 * Used in every report from the static helpers, which have no instance to ask for
	 * getTracerName().
	 */
	public static final String kstTracerName = "PPAbstractTracer";

	// the separator used to delimit the components of the metric name
	public static final char kchMetricComponentSeparator = '|';

	/**
	 * Cached methods. null by default.
	 */
	protected static AbstractMethodCache m_methodCache = null;

	public abstract String getTracerName();

	public PPAbstractTracer(final IAgent agent, final AttributeListing invocationParameters, final ProbeIdentification entry,
			final Object frameworkDependenOnTracerToCreate) throws AgentNotAvailableException {
		super(agent, invocationParameters, entry, frameworkDependenOnTracerToCreate);
	}

	/**
	 * Returns the method, by cache lookup if possible.
	 * 
	 * @param object
	 *            the object from the tracer
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @param invocationData
	 *            the invocation data
	 * @param argClassArray
	 *            an array of objects that represent the classes of the method parameters
	 * @return the method found, or <code>null</code>
	 */
	protected static Method getMethodCached(Object object, int methodIndex, InvocationData invocationData,
			final Class[] argClassArray) {
		// m_methodCache must be assigned before any of these static helpers runs, as none checks
		// it for null. Being static, it is shared by every subclass.
		return m_methodCache.getMethod(object, methodIndex, invocationData, argClassArray, kstTracerName);
	}

	/**
	 * Returns the method, by cache lookup if possible.
	 * 
	 * @param classObj
	 *            the object's class from the tracer
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @param invocationData
	 *            the invocation data
	 * @param argClassArray
	 *            an array of objects that represent the classes of the method parameters
	 * @return the method found, or <code>null</code>
	 */
	protected static Method getMethodCachedForClass(Class classObj, int methodIndex,
			InvocationData invocationData, final Class[] argClassArray) {
		return m_methodCache.getMethodForClass(classObj, methodIndex, invocationData, argClassArray, kstTracerName);
	}

	/**
	 * Check if a method is present. This is done by cache lookup if possible.
	 * 
	 * @param obj
	 *            the object to check
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @param argClassArray
	 *            an array of objects that represent the classes of the method parameters
	 * @return true if method is present, false otherwise
	 */
	public static boolean isMethodPresent(final Object obj, final int methodIndex, final Class[] argClassArray) {
		return m_methodCache.isMethodPresent(obj, methodIndex, argClassArray, kstTracerName);
	}

	/**
	 * Safely retrieves a parameter from the invocation data.
	 * 
	 * @param data
	 *            the invocation data
	 * @param paramPos
	 *            the position of the parameter to fetch
	 * @return the parameter if it is present and not null, null otherwise
	 */
	public static final Object getParameter(final InvocationData data, final int paramPos) {

		// Positions are zero-based: with a count of 2, positions 0 and 1 are read and 2 is
		// reported as an error.
		if (data.getInvocationParameterCount() <= paramPos) {
			AgentShim.handleError("Error: " + kstTracerName + ": there aren't that many parameters", null);
			return null;
		}
		Object result = data.getInvocationParameterAsObject(paramPos);
		if (result == null) {
			// A null argument is normal for a call, so it only gets a debug message, not an error.
			AgentShim.handleDebug(kstTracerName + ": param " + paramPos + " is null", null);
			return null;
		}
		return result;
	}

	/**
	 * Extracts an object result from an object when called using a no-arg method name. Returns null
	 * if any exception occurs.
	 * 
	 * @param source
	 *            the source object
	 * @param data
	 *            the invocation data
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @return the object state
	 */
	public static Object getObjectResult(final Object source, final InvocationData data, final int methodIndex) {

		// A null source yields null with no report, so callers can chain lookups on a result that
		// may itself be null.
		if (source == null) {
			return null;
		}

		final Method targetMethod = getMethodCached(source, methodIndex, data, kEmptyClassArray);

		if (targetMethod == null) {
			AgentShim.handleError("Error: " + kstTracerName + " no " + m_methodCache.getMethodName(methodIndex)
					+ " method found", null);
			return null;
		}

		try {
			// invoke the method
			Object result = targetMethod.invoke(source, kEmptyObjectArray);
			return result;
		} catch (InvocationTargetException e) {
			// data may be null, in which case the probe name falls back to "Unknown".
			String classMethodName = "Unknown";
			if (data != null) {
				final ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
				classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
			}
			AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing "
					+ m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, e.getTargetException());
		} catch (Exception e) {
			String classMethodName = "Unknown";
			if (data != null) {
				final ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
				classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
			}
			AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing "
					+ m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, e);
		}
		return null;
	}

	/**
	 * Fetch and return a method signature, looking for an override if indicated in the override
	 * array.
	 * 
	 * @param object
	 *            the object on which the method should be called
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @param data
	 *            the invocation data
	 * @param argClassArray
	 *            an array of objects that represent the classes of the method parameters
	 * @param silent
	 *            <code>true</code> if no error report is to be triggered if the method isn't found
	 * @return the <code>Method</code> signature, if found
	 */
	static final Method getMethodSignature(final Object object, final int methodIndex, final InvocationData data,
			final Class[] argClassArray, boolean silent) {

		if (object == null) {
			AgentShim.handleError("Error: " + kstTracerName + ": object is null", null);
			return null;
		}

		// A non-empty override name moves the lookup to that class instead of the object's runtime
		// class. Null and empty both mean no override.
		if (m_methodCache.getOverrideClassName(methodIndex) != null
				&& m_methodCache.getOverrideClassName(methodIndex).length() > 0) {

			// overridability case
			ClassLoader classLoader = object.getClass().getClassLoader();
			Class overriddenClass = null;
			try {

				// Loaded through the traced object's class loader, so the name resolves where that
				// object's classes are visible. Passing true runs the class's static
				// initialisation if it has not run yet.
				overriddenClass = Class.forName(m_methodCache.getOverrideClassName(methodIndex), true,
						classLoader);
			} catch (ClassNotFoundException e) {
				// This failure is reported even when silent is true.
				AgentShim.handleError(
						"BRT: " + kstTracerName + ": getMethodSignature: Unable find "
								+ m_methodCache.getOverrideClassName(methodIndex), e);
				return null;
			}

			return getMethodSignatureForClass(overriddenClass, methodIndex, data, argClassArray, silent);
		} else {

			// fetch in the deep class
			Class objClass = object.getClass();
			return getMethodSignatureForClass(objClass, methodIndex, data, argClassArray, silent);
		}
	}

	/**
	 * Fetch and return a method signature from the given class.
	 * 
	 * @param classObj
	 *            the class in which the method is looked up
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @param data
	 *            the invocation data
	 * @param argClassArray
	 *            an array of objects that represent the classes of the method parameters
	 * @param silent
	 *            <code>true</code> if no error report is to be triggered if the method isn't found
	 * @return the <code>Method</code> signature, if found
	 */
	static final Method getMethodSignatureForClass(final Class classObj, final int methodIndex, final InvocationData data,
			final Class[] argClassArray, boolean silent) {

		if (classObj == null) {
			AgentShim.handleError("Error: " + kstTracerName + ": classObj is null", null);
			return null;
		}

		final String methodName = m_methodCache.getMethodName(methodIndex);
		Method method = null;
		try {
			// getMethod finds only public methods, inherited ones included. argClassArray must
			// match the declared parameter types exactly.
			method = classObj.getMethod(methodName, argClassArray);
		} catch (Exception e) {
			String classMethodName = "Unknown";
			if (data != null) {
				final ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
				classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
			}

			// silent suppresses only the report; the result is null either way.
			if (!silent) {
				AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while getting signature of method: "
						+ methodName + " at probe point: " + classMethodName, e);
			}
			return null;
		}

		if (method == null) {
			if (!silent) {
				AgentShim.handleError("Error: " + kstTracerName + " no " + methodName + " method found", null);
			}
			return null;
		}

		return method;
	}

}
