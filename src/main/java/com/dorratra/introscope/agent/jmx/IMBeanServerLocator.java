package com.dorratra.introscope.agent.jmx;

import javax.management.MBeanServer;

/**
 * Finds MBeanServers to read metrics from; asked again on every poll.
 */
public interface IMBeanServerLocator {

	/**
	 * @return the MBeanServers found now, never null (empty when there are none)
	 */
	public MBeanServer[] IMBeanServerLocator_locate();
}
