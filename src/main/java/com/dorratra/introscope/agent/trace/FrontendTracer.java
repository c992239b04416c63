/*
 * Restricts blame-point tracing to the outermost transaction on a thread. allocateTracer returns
 * null, leaving the call untraced, whenever the component tracer reports the thread already in a
 * transaction; otherwise it returns this shared instance like any single-instance factory.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * The blame point where a transaction enters the application: it traces a call only when the
 * thread is in no component yet, so that its component is the frontend of what the call does. A
 * call made inside another transaction is left untraced.
 */
public class FrontendTracer extends BlamePointTracer
{
	public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
	{
		return getComponentTracer().isInTransaction() ? null : this;
	}
}
