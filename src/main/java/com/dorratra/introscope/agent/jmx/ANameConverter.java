/*
 * Shared building blocks for turning an ObjectName into a '|'-separated metric path. A subclass
 * calls startName, appends the keys it prefers with appendKey, and may finish with
 * appendRemainingKeysSorted. It threads one Set of used keys through these calls so that no key
 * appears twice. The domain, every key and every value pass through clean, so separators inside
 * them cannot split a segment.
 */
package com.dorratra.introscope.agent.jmx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Base of the name converters: a resource name is "JMX|<domain>" followed by one "key=value"
 * segment per key of the ObjectName, in an order each converter chooses.
 */
public abstract class ANameConverter implements IMBeanNameConverter {

	private static final String kRootSegment = "JMX";

	/**
	 * Replaces each whitespace character at the end of the name by '_', so that the name keeps a
	 * visible end.
	 */
	public static void replaceTrailingWhitespace(StringBuffer name) {
		// Walks backwards and stops at the first non-whitespace character, so "a b  " becomes "a
		// b__" while inner spaces stay.
		for (int i = name.length() - 1; i >= 0 && Character.isWhitespace(name.charAt(i)); i--) {
			name.setCharAt(i, '_');
		}
	}

	/**
	 * @return "JMX|<domain>" for the name
	 */
	protected static StringBuffer startName(ObjectName name) {
		StringBuffer result = new StringBuffer(kRootSegment);
		result.append('|').append(clean(name.getDomain()));
		return result;
	}

	/**
	 * Appends "|key=value" unless the name has no such key or the key was already used.
	 */
	protected static void appendKey(StringBuffer result, ObjectName name, String key, Set used) {
		String value = name.getKeyProperty(key);
		// Set.add returns false for a key already present, so one call both checks and records the
		// use.
		if (value == null || !used.add(key)) {
			return;
		}
		result.append('|').append(clean(key)).append('=').append(clean(value));
	}

	/**
	 * Appends the keys not yet used, sorted.
	 */
	protected static void appendRemainingKeysSorted(StringBuffer result, ObjectName name, Set used) {
		Hashtable properties = name.getKeyPropertyList();
		List keys = new ArrayList(properties.keySet());
		// Sorted in natural String order, so keys b=2 and a=1 come out as "|a=1|b=2".
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			appendKey(result, name, (String) keys.get(i), used);
		}
	}

	/**
	 * The metric separators '|' and ':' become '_' inside a segment.
	 */
	private static String clean(String text) {
		// For example, "a:b|c" becomes "a_b_c".
		return text.replace('|', '_').replace(':', '_');
	}
}
