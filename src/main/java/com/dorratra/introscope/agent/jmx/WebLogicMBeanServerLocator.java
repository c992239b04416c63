/*
 * Looks up the WebLogic runtime MBeanServer in JNDI with a fresh InitialContext on each call. It
 * returns the server as a one-element array, or an empty array when the lookup fails or finds some
 * other object.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds the runtime MBeanServer a WebLogic server binds in JNDI; outside WebLogic it finds none.
 */
public class WebLogicMBeanServerLocator implements IMBeanServerLocator {

	private static final String kRuntimeServerJndiName = "java:comp/env/jmx/runtime";

	private final IAgent fAgent;
	private boolean fFailureLogged = false;

	public WebLogicMBeanServerLocator(IAgent agent) {
		fAgent = agent;
	}

	public MBeanServer[] IMBeanServerLocator_locate() {
		try {
			Object server = new InitialContext().lookup(kRuntimeServerJndiName);
			// An object bound under that name that is not an MBeanServer gives the empty result,
			// without any log entry.
			if (server instanceof MBeanServer) {
				return new MBeanServer[] { (MBeanServer) server };
			}
		} catch (NamingException e) {
			// Logged once only: the lookup is made again on every poll.
			if (!fFailureLogged) {
				fFailureLogged = true;
				fAgent.IAgent_getModuleFeedback().debug("No WebLogic runtime MBeanServer at " + kRuntimeServerJndiName, e);
			}
		}
		return new MBeanServer[0];
	}
}
