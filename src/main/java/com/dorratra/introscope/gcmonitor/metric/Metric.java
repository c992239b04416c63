/*
 * Each metric gives both a numeric and a textual reading.
 */
package com.dorratra.introscope.gcmonitor.metric;

/**
 * A value the GC Monitor reads from the JVM, as a number and as text.
 */
public interface Metric
{
	public long getLongValue();

	public String getValue();
}
