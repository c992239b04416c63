/*
 * Ties a backend tracer from the hc2 tracing package to the per-thread gateway flow tracer of the
 * eci package. The constructor initializes the per-thread tracer with the agent. Start registers
 * this object as the invocation's parameter callback, runs the base start and then the per-thread
 * start. Finish runs the per-thread finish before the base finish, so the per-thread work nests
 * inside the base trace. Parameters for the trace record reach this class through the callback and
 * are passed on to the per-thread instance.
 */
package com.dorratra.powerpack.sysview.ctgtracer.eci.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.powerpack.sysview.ctgtracer.eci.JavaGatewayFlowPerThreadTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class JavaGatewayFlowTracer extends com.dorratra.introscope.agent.trace.hc2.BackendTracer implements IInvocationDataParameterCallback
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
    	// Filling the parameter map is left to the instance that getInstance returns.
    	JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = JavaGatewayFlowPerThreadTracer.getInstance();
    	javaGatewayFlowPerThreadTracer.addParameters(data, parameters);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // Add properties extracted from the Eci request to the current TraceRecord. 
        if (!data.isParameterCallbackInitialized())
        {
            // Only set when no callback is initialized yet, so an existing callback on this
            // InvocationData stays in place.
            data.setParameterCallback(this);
        }

    	super.ITracer_startTrace(tracerIndex, data);                         
        // Runs after the base start, so the base trace is already open when the per-thread start
        // runs.
        JavaGatewayFlowPerThreadTracer.startTraceThreadSpecific(getAgent(), tracerIndex, data);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    	// Runs before the base finish, the reverse of the start order.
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
