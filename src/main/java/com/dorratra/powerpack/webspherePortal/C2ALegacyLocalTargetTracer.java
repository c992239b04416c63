/*
 * When the traced call finishes, records the legacy C2A target portlet in PortalInfo. The action
 * event is read from the first argument, and its request is obtained through a reflected
 * getRequest. The target portlet name is resolved from that request, falling back to the current
 * portlet name when none is found.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class C2ALegacyLocalTargetTracer extends C2ALegacyTargetTracer {
    private static final String kGetRequestethodName = "getRequest";

    /**
     * Static cache shared by every instance; getMethod is given the cached value and its result
     * replaces the cache on each finish.
     */
    private static Method fGetRequestMethod;

    public C2ALegacyLocalTargetTracer(IAgent theAgent, AttributeListing additionalParameters, ProbeIdentification probeInfo, Object invocationMicroEngineProxy) {
        super(theAgent, additionalParameters, probeInfo, invocationMicroEngineProxy);
    }

    public void ITracer_startTrace(int traceID, InvocationData invocationData) {
    }

    public void ITracer_finishTrace(int traceID, InvocationData invocationData) {
        Object actionEvent = invocationData.getInvocationParameterAsObject(0);
        fGetRequestMethod = getMethod(actionEvent, fGetRequestMethod, kGetRequestethodName);
        Object portletRequest =  executeMethod( actionEvent, kGetRequestethodName, fGetRequestMethod,kEmptyObjectArray);
        String portletTitle = getTargetPortletName(portletRequest );
        // Falling back to the portlet currently being processed means a target is still recorded
        // when the request names none.
        if( portletTitle == null ){
        	portletTitle = PortalInfo.getCurrentPortletName();
        }
        PortalInfo.setC2Atarget(portletTitle);
    }

}
