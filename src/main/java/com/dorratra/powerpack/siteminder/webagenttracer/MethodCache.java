/*
 * Memoizes reflective lookups: classes are cached by name, and Method objects by a key the caller
 * chooses, each in its own map with its own lock. Both getters first read without locking. Only on
 * a miss do they lock the map, check it again and do the load, so concurrent first calls load
 * once. A failed lookup throws before anything is stored, so the next call tries again.
 */
package com.dorratra.powerpack.siteminder.webagenttracer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class MethodCache {
    /**
     * Keyed by cacheName only; on a hit the clazz, methodName and paramTypes arguments are
     * ignored, so a given key must always name the same method.
     */
    private final Map fMethodCache;
    /**
     * Keyed by class name only, so on a hit the loader argument is ignored and the class resolved
     * through the first caller's loader is returned.
     */
    private final Map fClassCache;

    /**
     * Initializes class attributes
     */
    MethodCache() {
        fMethodCache = new HashMap();
        fClassCache = new HashMap();
    }

    /**
     * Get a Class by name which will be cached if not already. This is mostly
     * useful for method reflections happening in application code for a given
     * implementation.
     * 
     * @param name
     *            name of the class being looked at.
     * @param loader
     *            the loader to be used
     * @return the loaded class corresponding to the given name.
     * @throws ClassNotFoundException
     */
    Class getCachedClass(String name, ClassLoader loader) throws ClassNotFoundException {
        Class clazz = (Class) fClassCache.get(name);
        if (clazz == null) {
            synchronized (fClassCache) {
                clazz = (Class) fClassCache.get(name);
                if (clazz == null) {
                    // Initialization is requested, so static initializers run here; a
                    // ClassNotFoundException propagates with nothing cached.
                    clazz = Class.forName(name, true, loader);
                    fClassCache.put(name, clazz);
                }
            }
        }
        return clazz;
    }

    /**
     * Get a Method from a given class by name which will be cached if not
     * already There is an assumption that the second parameters that identify
     * the method (ie. method name and method's parameters) will be unique for
     * the given third parameter (unique identifier of the method to be cached)
     * so no method over loading can happen.
     * 
     * @param clazz
     *            the class where the method is part of
     * @param methodName
     *            name of the method
     * @param paramTypes
     *            method parameters
     * @param cacheName
     *            unique identifier used in the cache to hold the method
     * @return the loaded method corresponding to the given name (in a given
     *         clazz).
     * @throws SecurityException.
     * @throws NoSuchMethodException
     */
    Method getCachedMethod(Class clazz, String methodName, Class[] paramTypes, String cacheName)
            throws SecurityException, NoSuchMethodException {

        Method method = (Method) fMethodCache.get(cacheName);
        if (method == null) {
            synchronized (fMethodCache) {
                method = (Method) fMethodCache.get(cacheName);
                if (method == null) {
                    // getMethod finds public methods, inherited ones included; a null paramTypes,
                    // as passed for getRequestURI, means no parameters.
                    method = clazz.getMethod(methodName, paramTypes);
                    fMethodCache.put(cacheName, method);
                }
            }
        }
        return method;
    }
}
