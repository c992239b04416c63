/*
 * On trace start, names this tracer's component and copies the "mediationflow" and
 * "mediationflowoperation" values from the InvocationData onto the component tracer as extra
 * parameters. It also registers itself as the invocation's parameter callback when none is set
 * yet, so addParameters later puts the same two values into the supplied map. The parent's
 * startTrace runs last, after the component name and extra parameters are in place.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class MediationFlowBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    public MediationFlowBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {       
            String component = getComponentName(data);       
            data.setComponentNameAt(component, tracerIndex);
            
            String medFlowcomp = (String) data.get("mediationflow");            
            String medFlowcompOp = (String) data.get("mediationflowoperation");

            // Missing or empty values are skipped, so no blank parameter is added.
            if (medFlowcomp!=null && medFlowcomp.length()>0)
            	getComponentTracer().addExtraParameter("mediationflow", medFlowcomp);               
            if (medFlowcompOp!=null && medFlowcompOp.length()>0)
            	getComponentTracer().addExtraParameter("mediationflowoperation", medFlowcompOp);               
             

            // The first tracer to register on an invocation keeps the callback; later ones do not
            // replace it.
            if (!data.isParameterCallbackInitialized())
            {
                data.setParameterCallback(this);
            }

        // Called after the name and parameters are set, so the parent starts with them already in
        // place.
        super.ITracer_startTrace(tracerIndex, data);
    }
    
    public void IInvocationDataParameterCallback_addParameters(InvocationData data,
            Map parameters)
    {
           
            // Values are read again at callback time, so ones put into the data after start are
            // included.
            String medFlowcomp = (String) data.get("mediationflow");            
            String medFlowcompOp = (String) data.get("mediationflowoperation");

            if (medFlowcomp!=null && medFlowcomp.length()>0)
            	parameters.put("mediationflow", medFlowcomp);               
            if (medFlowcompOp!=null && medFlowcompOp.length()>0)
            	parameters.put("mediationflowoperation", medFlowcompOp);             
    }

}
