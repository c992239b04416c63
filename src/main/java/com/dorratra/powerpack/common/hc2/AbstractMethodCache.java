package com.dorratra.powerpack.common.hc2;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

/**
 * Superclass for concrete <code>MethodCache</code>s.
 */
public abstract class AbstractMethodCache {

	/**
	 * Names of the methods, for which we keep a cache. Mustn't be <code>null</code>.
	 */
	protected String[] m_methodNames = null;

	/**
	 * Names of classes that override the one of which the object is used in tracers. Mustn't be
	 * <code>null</code>.
	 */
	protected String[] m_overrideClassNames = null;

	/**
	 * Method name accessor.
	 * 
	 * @param methodIndex
	 *            the index of the method in this cache
	 * @return the method name for the given index
	 */
	String getMethodName(final int methodIndex) {
		// m_methodNames and m_overrideClassNames are parallel arrays indexed by methodIndex. An
		// index outside m_methodNames throws ArrayIndexOutOfBoundsException; it never returns
		// null.
		return m_methodNames[methodIndex];
	}

	/**
	 * Class override name accessor.
	 * 
	 * @param methodIndex
	 *            the index of the method in this cache
	 * @return the name of the class overriding the one which contains the method for the given
	 *         index
	 */
	String getOverrideClassName(final int methodIndex) {
		// A null or empty entry means no override, and getMethodSignature then looks in the
		// object's own class. This array must be at least as long as m_methodNames, since both are
		// read with the same index.
		return m_overrideClassNames[methodIndex];
	}

	/**
	 * String method dumps the content of this cache.
	 * 
	 * @return the string representation of this cache
	 */
	public String toString() {
		// Each name is followed by a space, e.g. names {"getA", "getB"} give "[MethodCache [getA
		// getB ]]".
		final StringBuffer result = new StringBuffer();
		result.append("[MethodCache [");
		for (int i = 0; i < m_methodNames.length; i++) {
			result.append(m_methodNames[i]);
			result.append(' ');
		}
		result.append("]]");
		return result.toString();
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
	 * @param tracerName
	 *            the name of the tracer for which the method is looked up, for error reporting
	 * @return the method found, or <code>null</code>
	 */
	abstract Method getMethod(Object object, int methodIndex, InvocationData invocationData,
			final Class[] argClassArray, final String tracerName);

	/**
	 * Returns the method, by cache lookup if possible.
	 * 
	 * @param objClass
	 *            the object's class from the tracer
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @param invocationData
	 *            the invocation data
	 * @param argClassArray
	 *            an array of objects that represent the classes of the method parameters
	 * @param tracerName
	 *            the name of the tracer for which the method is looked up, for error reporting
	 * @return the method found, or <code>null</code>
	 */
	abstract Method getMethodForClass(Class objClass, int methodIndex, InvocationData invocationData,
			final Class[] argClassArray, final String tracerName);

	/**
	 * Check if a method is present. This is done by cache lookup if possible.
	 * 
	 * @param obj
	 *            the object to check
	 * @param methodIndex
	 *            the index of the method in the cache
	 * @param argClassArray
	 *            an array of objects that represent the classes of the method parameters
	 * @param tracerName
	 *            the name of the tracer doing the check, used for error reporting
	 * @return true if method is present, false otherwise
	 */
	abstract boolean isMethodPresent(Object obj, int methodIndex, final Class[] argClassArray, final String tracerName);

}
