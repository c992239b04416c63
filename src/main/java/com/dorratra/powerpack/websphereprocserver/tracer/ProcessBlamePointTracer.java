/*
 * On trace start, names this tracer's component and turns the invocation's "processnodeval" into a
 * named extra parameter chosen by "processnodetype": "4" gives "businessprocess" and "10" gives
 * "businessstatemachine". Any other or missing node type adds nothing. It registers itself as the
 * parameter callback when none is set, so addParameters later applies the same mapping to the
 * supplied map, and the parent's startTrace runs last.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class ProcessBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {
   
    public ProcessBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {       
            String component = getComponentName(data);       
            data.setComponentNameAt(component, tracerIndex);
            
            // The comparison is exact string equality, so for example "04" or "4 " matches neither
            // branch.
            String nodeType = (String)data.get("processnodetype");
            
            //add the extra parameter based on the nodetype
            //Business Processes - 4
            //State Machine -10
            if(nodeType !=null && nodeType.equals("4"))
            {
                // For example, node type "4" with value "OrderProcess" adds
                // businessprocess=OrderProcess; an empty value adds nothing.
                String processName = (String)data.get("processnodeval");
                if(processName !=null && processName.length() > 0)
                	getComponentTracer().addExtraParameter("businessprocess", processName);                //[]businessprocess = <processName>
            }
            else if(nodeType !=null && nodeType.equals("10"))
            {
                // For example, node type "10" with value "OrderSM" adds
                // businessstatemachine=OrderSM.
                String processName = (String)data.get("processnodeval");
                if(processName !=null && processName.length() > 0)
                	getComponentTracer().addExtraParameter("businessstatemachine", processName);   //[]businessstatemachine = <SMName> 
            }
            // A callback already set by another tracer on this invocation is left in place.
            if (!data.isParameterCallbackInitialized())
            {
                data.setParameterCallback(this);
            }

        super.ITracer_startTrace(tracerIndex, data);
    }
    
    public void IInvocationDataParameterCallback_addParameters(InvocationData data,Map parameters)
    {
            // The data is read again when the callback fires, so the map reflects the node type
            // and value at that moment rather than at start.
            String  nodeType = (String)data.get("processnodetype");
            //add the parameter based on the nodetype
            //Business Processes - 4
            //State Machine -10
            if(nodeType !=null && nodeType.equals("4")){
                String processName = (String)data.get("processnodeval");
                if(processName !=null && processName.length() > 0)
                	parameters.put("businessprocess", processName);                //[]businessprocess = <processName>
            }
            else if(nodeType !=null && nodeType.equals("10")){
                String processName = (String)data.get("processnodeval");
                if(processName !=null && processName.length() > 0)
                	parameters.put("businessstatemachine", processName);   //[]businessstatemachine = <SMName> 
            }

    }
}
