/*
 * Pairs a test of whether an ObjectName suits this converter with the conversion of the names that
 * pass.
 */
package com.dorratra.introscope.agent.jmx;

import javax.management.ObjectName;

/**
 * Turns an MBean's ObjectName into the resource part of its metric names.
 */
public interface IMBeanNameConverter {

	public boolean IMBeanNameConverter_canConvert(ObjectName name);

	public String IMBeanNameConverter_convert(ObjectName name);
}
