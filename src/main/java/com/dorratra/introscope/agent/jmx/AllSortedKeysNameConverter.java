/*
 * Fallback that accepts every name. With an empty used set, all keys come out sorted, so
 * d:type=x,name=y gives "JMX|d|name=y|type=x".
 */
package com.dorratra.introscope.agent.jmx;

import java.util.HashSet;

import javax.management.ObjectName;

/**
 * Converts any name: "JMX|<domain>|k1=v1|k2=v2..." with the keys sorted.
 */
public class AllSortedKeysNameConverter extends ANameConverter {

	public boolean IMBeanNameConverter_canConvert(ObjectName name) {
		return true;
	}

	public String IMBeanNameConverter_convert(ObjectName name) {
		StringBuffer result = startName(name);
		appendRemainingKeysSorted(result, name, new HashSet());
		return result.toString();
	}
}
