/*
 * Starts a blame-point trace for a web-service call and supplies namespace, service name and
 * operation name as trace parameters. On start it registers itself as the invocation's parameter
 * callback and sets the component name at the tracer's index. It then hands off to the base
 * class's blame-point start. The parameter values are read from the InvocationData under fixed
 * keys, which the formatters' getKey methods in this package fill for namespace and operation
 * name.
 */
package com.dorratra.soaextension.tibcobw.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class WebServicesBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    public WebServicesBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Registered on the invocation before the blame point starts, so that this object's
        // addParameters can supply the parameters for this call.
        data.setParameterCallback(this);
        String component = getComponentName(data);
        data.setComponentNameAt(component, tracerIndex);
        doStartBlamePointTrace(tracerIndex, data);
    }

    /**
     * Only non-null, non-empty values are put into params, so servicename and namespace may be
     * absent. An empty or missing operation name falls back to the probed method's name. Example:
     * namespace "urn:a", servicename null and operationname "" give params namespace="urn:a" and
     * operationname=<probe method name>.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
        String namespace = (String) data.get("com.dorratra.soaextension.tibcobw.NamespaceKey");
        String servicename = (String) data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey");
        String operationname = (String) data.get("com.dorratra.soaextension.tibcobw.OperationNameKey");
        if (operationname == null || operationname.length() == 0) {
            ProbeIdentification pe = data.getProbeInformation().getProbeIdentification();
            operationname = pe.getProbeMethodName();
        }

        if(TibcoBWUtils.getLogger().isDebugEnabled())
        {
        TibcoBWUtils.getLogger().debug("WebServicesBlamePointTracer namespace: "+ namespace +" servicename:"+servicename +" operationname"+operationname)	;
        }
        
        if (servicename != null && servicename.length() > 0) {
            params.put("servicename", servicename);
        }

        if (namespace != null && namespace.length() > 0) {
            params.put("namespace", namespace);
        }

        // The fallback value goes through the same check, so an empty probe method name adds
        // nothing.
        if (operationname != null && operationname.length() > 0) {
            params.put("operationname", operationname);
        }
    }

    protected long getFilterEnablerBit() {
        return 8;
    }
}
