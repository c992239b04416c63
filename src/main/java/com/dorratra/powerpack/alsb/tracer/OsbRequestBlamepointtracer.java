/*
 * Marks a request as a blame point and adds the proxy service name, read from the invocation data
 * under the ProxyKey entry, to its trace parameters. startTrace names the component, registers
 * this object as parameter callback only when none is set yet, then starts the blame point trace.
 * The agent later calls addParameters, which adds "proxyservice" only for a non-empty name.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.KConstants;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class OsbRequestBlamepointtracer extends BlamePointTracer implements
		IInvocationDataParameterCallback, KConstants {

	public OsbRequestBlamepointtracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		String component = getComponentName(data);	
		data.setComponentNameAt(component, tracerIndex);
		
		// Read here only for debug logging; addParameters reads the same entry again.
		String proxyname = (String) data.get("com.dorratra.powerpack.alsb.ProxyKey");
		
		 if (ALSBUtils.getLogger().isDebugEnabled()){
			 ALSBUtils.getLogger().debug("OsbRequestBlamepointtracer namespace: " + proxyname);
		 }
		 // Get the ServiceName (Proxy) and set invocation parameter callback.
		 if (!data.isParameterCallbackInitialized()) {
			 data.setParameterCallback(this);
		 }
		doStartBlamePointTrace(tracerIndex, data, component);
	}

	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData data,
			Map parameters) {

		String proxyname = (String) data.get("com.dorratra.powerpack.alsb.ProxyKey");
		
		// A null or empty name leaves the parameter map unchanged.
		if (proxyname != null && proxyname.length() > 0) {
			parameters.put("proxyservice",
					proxyname);
		}
		if (ALSBUtils.getLogger().isDebugEnabled()) {
			ALSBUtils.getLogger().debug(
					"OsbRequestBlamepointtracer Callback_addParameters: " + proxyname);
		}
	}


}
