/*
 * Extracts the long-valued fields of JSR77 statistics without compiling against them. Class names
 * are resolved at run time through the thread's context class loader, and every getter is called
 * by reflection. A static switch shared by all instances gates isAvailable, isQualified tests
 * attribute types, and interpret turns a Stats object into an ordered map of named long values.
 */
package com.dorratra.introscope.agent.jmx;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads JSR77 statistics (javax.management.j2ee.statistics.Stats attributes) by reflection, so
 * that it needs the JSR77 classes only where the host has them. On when the JSR77 formatter is
 * on.
 */
public class MBeanInterpreterJSR77 {

	private static final String kStatsClassName = "javax.management.j2ee.statistics.Stats";
	/** The long values a Statistic may have, by the JSR77 getter names. */
	private static final String[] kValueGetters = { "getCount", "getCurrent", "getHighWaterMark", "getLowWaterMark", "getUpperBound",
		"getLowerBound", "getMaxTime", "getMinTime", "getTotalTime" };

	/**
	 * Volatile, so a change made through setEnabled on one thread is seen by the polling threads.
	 */
	private static volatile boolean sEnabled = false;

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	/**
	 * @return whether the interpreter is on and the JSR77 classes can be loaded
	 */
	public boolean isAvailable() {
		// The class is looked up on every call, so the answer can change with the context class
		// loader in place.
		return sEnabled && loadClass(kStatsClassName) != null;
	}

	/**
	 * @return whether the attribute type is a JSR77 Stats type
	 */
	public boolean isQualified(String attType) {
		Class stats = loadClass(kStatsClassName);
		Class type = loadClass(attType);
		// Returns false when either class cannot be loaded; a primitive or unknown type name
		// therefore gives false.
		return stats != null && type != null && stats.isAssignableFrom(type);
	}

	/**
	 * @param stats a JSR77 Stats object
	 * @return "<statistic name>:<value name>" (such as "HeapSize:Current") to each long value of
	 *         each statistic, in the order the Stats gives them
	 */
	Map interpret(Object stats) throws Exception {
		Map result = new LinkedHashMap();
		// A reflection failure here, such as a Stats object without getStatistics, is thrown to
		// the caller.
		Object statistics = stats.getClass().getMethod("getStatistics", new Class[0]).invoke(stats, new Object[0]);
		if (statistics == null) {
			return result;
		}
		// Read through java.lang.reflect.Array because the element type is not known at compile
		// time.
		for (int i = 0; i < Array.getLength(statistics); i++) {
			Object statistic = Array.get(statistics, i);
			if (statistic == null) {
				continue;
			}
			String name = (String) statistic.getClass().getMethod("getName", new Class[0]).invoke(statistic, new Object[0]);
			for (int j = 0; j < kValueGetters.length; j++) {
				Method getter;
				try {
					// Each kind of statistic offers only some of these getters; the absent ones
					// are skipped.
					getter = statistic.getClass().getMethod(kValueGetters[j], new Class[0]);
				} catch (NoSuchMethodException e) {
					continue;
				}
				// Only a primitive long return type counts; getters returning other types are left
				// out.
				if (getter.getReturnType() == long.class) {
					// substring(3) drops the "get" prefix, so getHighWaterMark on statistic
					// ActiveCount gives the key "ActiveCount:HighWaterMark". A later statistic
					// with the same name replaces the earlier value.
					result.put(name + ":" + kValueGetters[j].substring(3), getter.invoke(statistic, new Object[0]));
				}
			}
		}
		return result;
	}

	/**
	 * Through the context class loader, which the adaptor sets while it polls.
	 */
	private static Class loadClass(String name) {
		try {
			// Passing false loads the class without running its static initializer. Throwable is
			// caught so that linkage errors also count as "not loadable".
			return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
		} catch (Throwable e) {
			return null;
		}
	}
}
