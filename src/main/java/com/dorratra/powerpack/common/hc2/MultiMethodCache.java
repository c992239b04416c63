package com.dorratra.powerpack.common.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Concrete <code>MethodCache</code>, case where we have more than 1 case for an object to be
 * analyzed.
 */
public class MultiMethodCache extends AbstractMethodCache {

	/**
	 * The method cache.
	 */
	private WeakHashMap[] m_methodCache = null;

	/**
	 * Build an instance.
	 * 
	 * @param size
	 *            the size of the <code>WeakHashMap</code> cache
	 * @param methodNames
	 *            the method names of the methods to cache
	 * @param overrideClassNames
	 *            a non-<code>null</code> array containing the names of the classes that override
	 *            the ones on which the probes are done
	 */
	public MultiMethodCache(final int size, final String[] methodNames, final String[] overrideClassNames) {
		// The name arrays are kept as given, not copied, and share their indexes with the
		// per-method maps. size must exceed the highest methodIndex used, or cacheGet throws
		// ArrayIndexOutOfBoundsException.
		super();
		// Only the array is allocated here. Each slot stays null until its index is first looked
		// up, so unused indexes never get a map.
		m_methodCache = new WeakHashMap[size];
		m_methodNames = methodNames;
		m_overrideClassNames = overrideClassNames;
	}

	/**
	 * Tries to fetch a value in cache.
	 * 
	 * @param index
	 *            the index of the cache to look in
	 * @param objClass
	 *            the class of the object to lookup
	 * @return the value if present, <code>null</code> if not
	 */
	private synchronized Method cacheGet(final int index, final Class objClass) {

		// The map is also created on a read, so cacheGet and cachePut can come in either order for
		// a fresh index.
		if (m_methodCache[index] == null) {
			m_methodCache[index] = new WeakHashMap();
		}
		SoftReference ref = (SoftReference) m_methodCache[index].get(objClass);
		return (ref == null) ? null : (Method) ref.get();
	}

	/**
	 * Puts a value in cache.
	 * 
	 * @param index
	 *            the index of the cache to store in
	 * @param objClass
	 *            the class of the object which is the key
	 * @param theMethod
	 *            the method return value
	 */
	private synchronized void cachePut(final int index, final Class objClass, final Method theMethod) {

		if (m_methodCache[index] == null) {
			m_methodCache[index] = new WeakHashMap();
		}
		// A null method is stored too, but get returns null for it just as for an absent key, so
		// that class is resolved again on its next lookup.
		m_methodCache[index].put(objClass, new SoftReference(theMethod));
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
	Method getMethod(final Object object, final int methodIndex, final InvocationData invocationData,
			final Class[] argClassArray, final String tracerName) {

		if (object == null) {
			AgentShim.handleError("Error: " + tracerName + ": object is null", null);
			return null;
		}

		// The key is the object's runtime class, so each concrete class gets its own entry even
		// when the method itself was resolved in an override class.
		final Class objClass = object.getClass();
		Method method = cacheGet(methodIndex, objClass);
		if (method == null) {
			method = PPAbstractTracer.getMethodSignature(object, methodIndex, invocationData, argClassArray, false);
			cachePut(methodIndex, objClass, method);
		}
		return method;
	}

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
	Method getMethodForClass(final Class objClass, final int methodIndex, final InvocationData invocationData,
			final Class[] argClassArray, final String tracerName) {

		if (objClass == null) {
			AgentShim.handleError("Error: " + tracerName + ": classObj is null", null);
			return null;
		}

		// Uses the same per-index map as getMethod, so an entry made here also answers getMethod
		// for objects of exactly this class.
		Method method = cacheGet(methodIndex, objClass);
		if (method == null) {
			method = PPAbstractTracer.getMethodSignatureForClass(objClass, methodIndex, invocationData, argClassArray,
					false);
			cachePut(methodIndex, objClass, method);
		}
		return method;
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
	 * @param tracerName
	 *            the name of the tracer doing the check, used for error reporting
	 * @return true if method is present, false otherwise
	 */
	boolean isMethodPresent(final Object obj, final int methodIndex, final Class[] argClassArray, final String tracerName) {

		if (obj == null) {
			AgentShim.handleError("Error: " + tracerName + ": object is null", null);
			return false;
		}

		final Class objClass = obj.getClass();
		Method method = cacheGet(methodIndex, objClass);
		if (method == null) {
			// Silent lookup with no invocation data: a missing method is an expected answer here
			// and is not reported as an error.
			method = PPAbstractTracer.getMethodSignature(obj, methodIndex, null, argClassArray, true);
			cachePut(methodIndex, objClass, method);
		}
		return method != null;
	}

}
