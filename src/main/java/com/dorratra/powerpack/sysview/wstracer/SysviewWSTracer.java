/*
 * Adds extra parameters to the component trace when a traced call finishes; starting a trace does
 * nothing. Finishing derives a halved, offset time figure from the wall-clock elapsed time. When
 * the invocation data holds a namespace key, it takes the key's last slash-separated segment as
 * the web service name and adds it under two keys, along with a fixed agent-match pattern. Every
 * value goes through one helper that forwards to the component tracer.
 */
package com.dorratra.powerpack.sysview.wstracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class SysviewWSTracer extends ASingleInstanceTracerFactory implements ITracer {

	private static final String kLaunchSessionSysviewWebServiceName = "LaunchSessionSysviewWebServiceName";
	private static final String kWebServiceName = "Web Service Name";
	private static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
	private static final String kLaunchSessionWithAgentsValue = "(SYSVIEW.*|Cross-Enterprise.*)";
	private static final String kNamespaceKey = "com.dorratra.powerpack.webservices.trace.NamespaceKey";
	private static final String kLaunchSessionSysviewTime = "LaunchSessionSysviewTime";
	
	public SysviewWSTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) { }

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {	
		long clockElapsedTimeInMicros = data.getWallClockElapsedTime() * 1000L;
		// Example: an elapsed time of 10 gives 10000, then (10000 - 500) / 2 = 4750.
		long estimatedDurationThreshold = (clockElapsedTimeInMicros - 500) / 2;
		// Without this reset, a zero elapsed time would give (0 - 500) / 2 = -250.
		if (clockElapsedTimeInMicros == 0)
			estimatedDurationThreshold = 0;
		// The time entry is added even when no namespace key is present.
		SetExtraParameter(kLaunchSessionSysviewTime, String.valueOf(estimatedDurationThreshold));
		
		String nameSpaceKey = (String) data.get(kNamespaceKey);
		if (nameSpaceKey == null)
			return;
		// For "urn:a/Orders" the index is 5 and the name is "Orders". With no slash the index is
		// -1 and the whole key is used. A trailing slash leaves an empty name, so no name entries
		// are added.
		int index = nameSpaceKey.lastIndexOf("/", nameSpaceKey.length());
		String wsName = nameSpaceKey.substring(index + 1, nameSpaceKey.length());
		if (wsName != null && wsName.length() > 0) {
			SetExtraParameter(kLaunchSessionSysviewWebServiceName, wsName);
			SetExtraParameter(kWebServiceName, wsName);
			SetExtraParameter(kLaunchSessionWithAgentsKey, kLaunchSessionWithAgentsValue);
		}
	}
	
	private void SetExtraParameter(String key, String value) {
		getComponentTracer().addExtraParameter(key, value);		
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
