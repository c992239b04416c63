package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;

/**
 * Lets a host replace the MBeanServer locators of the protocol adaptor and change its filters.
 */
public interface IJMXCustomizer {

	/**
	 * @return the locators to use instead of the default ones, not null
	 */
	public IMBeanServerLocator[] getMBeanServerLocators(IAgent agent);

	/**
	 * @return the filter keys to use, given those of the profile
	 */
	public String[] modifyFilters(IAgent agent, String[] filterKeys);
}
