/*
 * Ties a backend tracer to the shared per-thread gateway flow tracer so that each traced call is
 * reported to both. The constructor initializes the per-thread tracer with the agent. Start
 * registers this object as the invocation's parameter callback, runs the base start and then the
 * per-thread start. Finish runs the two steps in reverse order, so the per-thread work nests
 * inside the base trace. Trace-record parameters arrive later through the callback and are
 * delegated to the per-thread instance.
 */
package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JavaGatewayFlowTracer extends com.dorratra.introscope.agent.trace.BackendTracer implements IInvocationDataParameterCallback
{
    public JavaGatewayFlowTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        JavaGatewayFlowPerThreadTracer.initialize(agent);
    }

    protected String getComponentName(InvocationData data)
    {
    	return super.getComponentName(data);
    }
    
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
    	// The parameter map is filled by the instance that getInstance returns, not by this
    	// tracer.
    	JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = JavaGatewayFlowPerThreadTracer.getInstance();
    	javaGatewayFlowPerThreadTracer.addParameters(data, parameters);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // Add properties extracted from the Eci request to the current TraceRecord. 
        if (!data.isParameterCallbackInitialized())
        {
            // Set only when no callback exists yet, so a callback already attached to this
            // InvocationData is kept.
            data.setParameterCallback(this);
        }

    	super.ITracer_startTrace(tracerIndex, data);                         
        JavaGatewayFlowPerThreadTracer.startTraceThreadSpecific(getAgent(), tracerIndex, data);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    	// The per-thread finish runs before the base finish, mirroring the start order.
    	JavaGatewayFlowPerThreadTracer.finishTraceThreadSpecific(getComponentTracer(), tracerIndex, data);
        super.ITracer_finishTrace(tracerIndex, data);
    }

    public boolean ITracerFactory_isShutoff()
    {
    	// Always false, so this factory never reports itself as shut off.
    	return false;
    }
    
    protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
    {
    	// AverageDataAccumulator
    	return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);		
    }
}
