/*
 * Adds nothing to PortletNameTracer: it only forwards the constructor arguments, so it caches
 * portlet names exactly as its parent does.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class StdPortletNameTracer extends PortletNameTracer {

	public StdPortletNameTracer(IAgent iAgent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object obj) {
		super(iAgent, attributeListing, probeIdentification, obj);
	}
	
}
