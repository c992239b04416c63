package com.dorratra.powerpack.websphereprocserver.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * 
 * 	This class is responsible for creating a blame point trace for the
 * behavior of a Mediation Flow in WESB
 * 
 */

public class MediationFlowBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback{
	
	/**
	 * Responsible for initialising the MediationFlowBlamePointTracer
	 */
	
	public MediationFlowBlamePointTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Method that is responsible for creating a Trace when
	 * the Mediation Flow Method is instrumented.
	 */
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String component = getComponentName(data);        //Get the name for the Component
		data.setComponentNameAt(component, tracerIndex);  //set the component Name
		// The callback is set only when none is registered yet, so a callback set earlier on this
		// invocation is kept rather than replaced.
		if(!data.isParameterCallbackInitialized()) {      //check if there is already a callback
			data.setParameterCallback(this);              //set the currect object as the Parameter callback
		}
		// The blame point starts only after the component name and callback are on the data.
		super.doStartBlamePointTrace(tracerIndex, data);      //call to start BlamePoint
		return;
	}
	
	/**
	 * This methods is responsible for adding the parameters
	 * to the CallTree in the 'Trace Details' Component
	 */
	
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters){
		// These keys are the same ones used for the parameter map entries below.
		String medFlowcomp = (String) data.get("mediationflow");
		String medFlowcompOp = (String) data.get("mediationflowoperation");
		
		// A null or empty value is skipped, and each key is added independently of the other.
		if(medFlowcomp != null && medFlowcomp.length() > 0){
			parameters.put("mediationflow", medFlowcomp);
		}
		
		if(medFlowcompOp != null && medFlowcompOp.length() > 0){
			parameters.put("mediationflowoperation", medFlowcompOp);
		}
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.hc2.BlamePointTracer#getFilterEnablerBit()
	 */
      protected long getFilterEnablerBit() {
          return 8L;
      }

  }
