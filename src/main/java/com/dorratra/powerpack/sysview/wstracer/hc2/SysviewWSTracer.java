/*
 * Defers its parameters to a callback. Finishing a trace registers this object as the invocation
 * data's parameter callback, and the values are supplied only when addParameters is called with a
 * map to fill. That method puts a halved, offset time figure derived from the wall-clock elapsed
 * time. When a namespace key is present, it also puts the key's last slash-separated segment as
 * the web service name under two keys, plus a fixed agent-match pattern. Starting a trace records
 * the start cursor for the transaction element, and the end and aborted-end hooks do nothing.
 */
package com.dorratra.powerpack.sysview.wstracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class SysviewWSTracer extends ASingleInstanceTracerFactoryHC implements ITracer,IInvocationDataParameterCallback {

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
		
		// The initialized check leaves an already set callback in place, so this object is
		// registered only when none exists yet.
		if(!data.isParameterCallbackInitialized()){
			  data.setParameterCallback(this);
		}
	}
	
	/**
	 * Casts the stack element to InvocationData, so any other IStackElement implementation fails
	 * here with a ClassCastException.
	 */
	public void doOnStartTrace(int tracerIndex,IStackElement data, ITransactionElement element) {
		((InvocationData)data).setStartCursorAt(element, tracerIndex);
	}
	
	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement data) {
	}

	
	public void doOnEndTrace(int tracerIndex,
			IStackElement data, ITransactionElement element) {	
	}


	
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters){
		long clockElapsedTimeInMicros = invocationData.getWallClockElapsedTime() * 1000L;
		// Example: an elapsed time of 3 gives 3000, then (3000 - 500) / 2 = 1250. A zero elapsed
		// time would give -250, hence the reset below.
		long estimatedDurationThreshold = (clockElapsedTimeInMicros - 500) / 2;
		if (clockElapsedTimeInMicros == 0)
			estimatedDurationThreshold = 0;
		// The time entry is put into the map even when no namespace key exists.
		parameters.put(kLaunchSessionSysviewTime, String.valueOf(estimatedDurationThreshold));
		
		String nameSpaceKey = (String) invocationData.get(kNamespaceKey);
		if (nameSpaceKey == null)
			return;
		// A key with no slash gives index -1, so the whole key becomes the name. A trailing slash
		// gives an empty name, so no name entries are put.
		int index = nameSpaceKey.lastIndexOf("/", nameSpaceKey.length());
		String wsName = nameSpaceKey.substring(index + 1, nameSpaceKey.length());
		if (wsName != null && wsName.length() > 0) {
		    parameters.put(kLaunchSessionSysviewWebServiceName, wsName);
		    parameters.put(kWebServiceName, wsName);
		    parameters.put(kLaunchSessionWithAgentsKey, kLaunchSessionWithAgentsValue);
		}
	}
	

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
