/*
 * Gives correlation tracers a common base: one tracer instance built by the agent's factory, a
 * logger taken from TibcoBWUtils, and empty start and finish callbacks that subclasses override
 * for the side of the call they handle.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the tracers that carry the correlation ID between engines; by itself it does nothing
 * at the start and the finish of a call.
 */
public abstract class CorrelationTracer extends ASingleInstanceTracerFactory
{
    /**
     * Fetched once when the tracer is built and kept for its lifetime.
     */
    protected final IModuleFeedbackChannel fLogger = TibcoBWUtils.getLogger();

    public CorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Left empty, so a subclass needs to override only the callback it uses.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    }
}
