/*
 * The matching mode comes from a static flag read on every call, so all filters switch together.
 * For example, the key "Heap" matches "Memory|Heap Used" only in substring mode.
 */
package com.dorratra.introscope.agent.jmx;

/**
 * One key of a JMX metric filter. It matches the metric names that contain it, or, with
 * introscope.agent.jmx.filter.nosubstringmatch on, only the name that equals it.
 */
public class Filter {

	private final String fKey;

	public Filter(String key) {
		fKey = key;
	}

	public boolean matches(String metricName) {
		if (IntroscopeProtocolAdaptor.kNoSubStringMatch) {
			return metricName.equals(fKey);
		}
		return metricName.indexOf(fKey) >= 0;
	}
}
