/*
 * Returns every MBeanServer registered with MBeanServerFactory as a typed array, which is empty
 * when none is registered.
 */
package com.dorratra.introscope.agent.jmx;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Finds the MBeanServers created through MBeanServerFactory, the platform MBeanServer among them
 * once someone has asked for it.
 */
public class StandardMBeanServerLocator implements IMBeanServerLocator {

	public MBeanServer[] IMBeanServerLocator_locate() {
		// A null agent id asks for all registered servers, whatever their id.
		ArrayList servers = MBeanServerFactory.findMBeanServer(null);
		return (MBeanServer[]) servers.toArray(new MBeanServer[servers.size()]);
	}
}
