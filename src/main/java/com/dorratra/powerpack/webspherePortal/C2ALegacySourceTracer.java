/*
 * When the traced call finishes, copies PortalInfo's current portlet name into the C2A source
 * slot; C2ALegacyLocalTargetTracer fills the matching target slot. Start does nothing, so the
 * source is the portlet current at the end of the call.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class C2ALegacySourceTracer extends ASingleInstanceTracerFactory {


    public C2ALegacySourceTracer(IAgent theAgent, AttributeListing additionalParameters, ProbeIdentification probeInfo, Object invocationMicroEngineProxy) {
        super(theAgent, additionalParameters, probeInfo, invocationMicroEngineProxy);
    }

    public void ITracer_startTrace(int traceID, InvocationData invocationData) {}

    public void ITracer_finishTrace(int traceID, InvocationData invocationData) {
        String portletname = PortalInfo.getCurrentPortletName();
        PortalInfo.setC2Asource(portletname);
    }

 
   public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Final and constant false, so no subclass can make this tracer report itself as shut off.
	 */
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}
	
}
