/*
 * Builds a metric resource name from an ObjectName that holds every configured primary key,
 * keeping those keys in their configured order ahead of the rest. Example: with primary keys
 * [type, name] and the keys name=Pool, type=Cache, x=1, the keys come out as type, name, then x.
 */
package com.dorratra.introscope.agent.jmx;

import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Converts names that have every primary key: the primary keys come first, in the order given,
 * then the other keys sorted.
 */
public class PrimaryKeysNameConverter extends ANameConverter {

	private final String[] fPrimaryKeys;

	public PrimaryKeysNameConverter(String[] primaryKeys) {
		fPrimaryKeys = primaryKeys;
	}

	/**
	 * False when there are no primary keys.
	 */
	public boolean IMBeanNameConverter_canConvert(ObjectName name) {
		// Without this check, an empty key list would match every name, because the loop below
		// would never fail.
		if (fPrimaryKeys.length == 0) {
			return false;
		}
		for (int i = 0; i < fPrimaryKeys.length; i++) {
			if (name.getKeyProperty(fPrimaryKeys[i]) == null) {
				return false;
			}
		}
		return true;
	}

	public String IMBeanNameConverter_convert(ObjectName name) {
		StringBuffer result = startName(name);
		Set used = new HashSet();
		for (int i = 0; i < fPrimaryKeys.length; i++) {
			appendKey(result, name, fPrimaryKeys[i], used);
		}
		appendRemainingKeysSorted(result, name, used);
		return result.toString();
	}
}
