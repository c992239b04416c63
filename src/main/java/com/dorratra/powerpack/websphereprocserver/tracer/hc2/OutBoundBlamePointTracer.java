/*
 * Blame point tracer for outbound adapter calls: on start it sets the component name for its
 * tracer index, installs itself as the parameter callback unless one is already set, and then
 * starts the blame point trace, and when parameters are gathered the callback copies the
 * "adapternode" value from the invocation data into the trace parameters.
 */
package com.dorratra.powerpack.websphereprocserver.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class OutBoundBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback{
	public OutBoundBlamePointTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String component = getComponentName(data);
		data.setComponentNameAt(component, tracerIndex);
		// Only the first tracer to reach this invocation data becomes its parameter callback, so a
		// callback installed earlier by another tracer is kept.
		if(!data.isParameterCallbackInitialized()) {
			data.setParameterCallback(this);
		}
		super.doStartBlamePointTrace(tracerIndex, data);
	}
	
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters){
		// Record name
		String ObRecordname = (String) data.get("adapternode");
		
		// A missing or empty adapter node is skipped, so the parameter map never gets a blank
		// entry.
		if(ObRecordname != null && ObRecordname.length() > 0){
			parameters.put("adapternode", ObRecordname);
		}
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.hc2.BlamePointTracer#getFilterEnablerBit()
	 */
      protected long getFilterEnablerBit() {
          // The same bit value is returned by the mediation flow and process blame point tracers
          // in this package.
          return 8L;
      }

}
