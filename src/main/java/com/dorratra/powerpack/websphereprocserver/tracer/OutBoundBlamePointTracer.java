/*
 * On trace start, names this tracer's component and, when the InvocationData holds a non-empty
 * "adapternode" value, adds it as an extra parameter of the component tracer. It also registers
 * itself as the parameter callback if none is set, so addParameters later puts the same value into
 * the supplied map, before the parent's startTrace runs.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class OutBoundBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {
    public OutBoundBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {       
            String component = getComponentName(data);       
            data.setComponentNameAt(component, tracerIndex);
            
            String ObRecordname = (String) data.get("adapternode");            

            // A null or empty adapter node adds nothing.
            if (ObRecordname!=null && ObRecordname.length()>0)
            	getComponentTracer().addExtraParameter("adapternode", ObRecordname);                         

            // An existing callback on this invocation is kept.
            if (!data.isParameterCallbackInitialized())
            {
                data.setParameterCallback(this);
            }

        super.ITracer_startTrace(tracerIndex, data);
    }
    
    public void IInvocationDataParameterCallback_addParameters(InvocationData data,
            Map parameters)
    {
           
            // The value is read again when the callback fires, so a value set after start is
            // included.
            String ObRecordname = (String) data.get("adapternode");            

            if (ObRecordname!=null && ObRecordname.length()>0)
            	parameters.put("adapternode", ObRecordname);                        
    }
}
