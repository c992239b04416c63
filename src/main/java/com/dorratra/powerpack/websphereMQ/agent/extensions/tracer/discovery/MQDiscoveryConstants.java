/*
 * Holds the feedback module, named MQDiscovery, that discovery code logs under.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.util.feedback.Module;

public interface MQDiscoveryConstants {
	public static final Module discoveryModule = new Module("MQDiscovery");
}
