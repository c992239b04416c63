/*
 * Subclass of the hc2 MethodThrewErrorReportingTracer that adds no behavior of its own. Its
 * constructor only forwards the agent, parameters, probe identity and engine proxy, so all error
 * reporting comes from the superclass.
 */
package com.dorratra.powerpack.portals.common.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.properties.AttributeListing;

public class PortalMethodThrewErrorReportingTracer extends MethodThrewErrorReportingTracer {
    public PortalMethodThrewErrorReportingTracer(IAgent theAgent, AttributeListing additionalParameters,
                                                 ProbeIdentification probeInfo, Object invocationMicroEngineProxy) {
        super(theAgent, additionalParameters, probeInfo, invocationMicroEngineProxy);
    }
}
