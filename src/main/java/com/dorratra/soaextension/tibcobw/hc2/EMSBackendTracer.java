/*
 * When a blame-point trace starts, this backend tracer registers itself as the invocation data's
 * parameter callback and then runs the base class's start logic. When the callback is called, it
 * reads an EMS server name stored on the invocation data under a fixed key. If that name is
 * non-empty, it adds the name to the parameter map under "messageserver".
 */
package com.dorratra.soaextension.tibcobw.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class EMSBackendTracer extends BackendTracer implements
		IInvocationDataParameterCallback, KConstants {

	@Override
	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data) {
		// The callback is attached before the base start logic runs, so it is already set on this
		// invocation data during that call.
		data.setParameterCallback(this);
		super.doStartBlamePointTrace(tracerIndex, data);
	}

	public EMSBackendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Adds the EMS server name stored on the invocation data as the
	 * "messageserver" filter parameter, if one is present.
	 * 
	 * @param data
	 * @param params
	 */
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData data, Map params) {
		String messageServerName = (String) data.get("com.dorratra.soaextension.tibcobw.EMSServerKey");
		if (TibcoBWUtils.getLogger().isDebugEnabled())
			TibcoBWUtils.getLogger().info("EMSBackendTracer addParameters: messageServerName for SOA TT Filter = " + messageServerName);
		// Null and empty names leave params unchanged: "" returns here, while "EMS-1" adds
		// messageserver=EMS-1.
		if (messageServerName == null || messageServerName.length() <= 0)
			return;
		params.put("messageserver", messageServerName);
	}

	protected long getFilterEnablerBit() {
		return (long) 0x00000008;
	}
}
