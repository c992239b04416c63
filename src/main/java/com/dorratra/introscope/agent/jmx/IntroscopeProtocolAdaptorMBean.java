/*
 * Exposes a single read-only description attribute as the adaptor's JMX management interface.
 */
package com.dorratra.introscope.agent.jmx;

/**
 * The management interface of the Introscope JMX protocol adaptor.
 */
public interface IntroscopeProtocolAdaptorMBean {

	public String getDescription();
}
