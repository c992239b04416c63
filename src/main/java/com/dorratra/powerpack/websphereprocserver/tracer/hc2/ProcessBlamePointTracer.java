/*
 * Blame point tracer for business process nodes. On start it sets the component name for its
 * tracer index, registers itself as the parameter callback if none is set yet, and starts the
 * blame point trace. When parameters are gathered, the callback reads the "processnodetype" entry
 * and stores the "processnodeval" name under a key chosen by that type.
 */
package com.dorratra.powerpack.websphereprocserver.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class ProcessBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback{
	public ProcessBlamePointTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String component = getComponentName(data);
		data.setComponentNameAt(component, tracerIndex);
		// Keeps any callback that another tracer has already installed on the same invocation
		// data.
		if(!data.isParameterCallbackInitialized()) {
			data.setParameterCallback(this);
		}
		super.doStartBlamePointTrace(tracerIndex, data);
	}
	
	/**
	 * Type "4" stores the name as "businessprocess" and type "10" stores it as
	 * "businessstatemachine", for example type "10" with value "OrderFlow" puts
	 * businessstatemachine=OrderFlow. Any other type, a null type, or a null or empty name adds
	 * nothing.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters){
		// Node type based parameters
		String nodeType = (String) data.get("processnodetype");
				
		// Process
		if(nodeType != null && nodeType.equals("4")){
			String processName = (String) data.get("processnodeval");
			
			if(processName != null && processName.length() > 0){
				parameters.put("businessprocess", processName);
			}
		}
		
		// State Machine
		else if(nodeType != null && nodeType.equals("10")){
			String processName = (String) data.get("processnodeval");
			
			if(processName != null && processName.length() > 0){
				parameters.put("businessstatemachine", processName);
			}
		}
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.hc2.BlamePointTracer#getFilterEnablerBit()
	 */
      protected long getFilterEnablerBit() {
          return 8L;
      }

}
