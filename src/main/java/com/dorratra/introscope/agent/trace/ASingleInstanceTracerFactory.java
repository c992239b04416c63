/*
 * Makes the factory and its tracer one object. allocateTracer hands back this same instance for
 * every call, whatever the index or data, and releaseTracer has nothing to free. Concurrent calls
 * on any thread therefore share the instance, so subclasses must keep per-call state in the
 * InvocationData, never in fields.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * A factory that is its own tracer: every call of the probe is traced by this one object, which
 * keeps whatever differs per call in the InvocationData.
 */
public abstract class ASingleInstanceTracerFactory extends ATracerFactory implements ITracer
{
	protected ASingleInstanceTracerFactory()
	{
	}

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
	{
		return this;
	}

	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer)
	{
	}
}
