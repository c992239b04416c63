/*
 * Traces only the entry into a transaction. When the component tracer already reports a
 * transaction on the thread, the factory hands out no tracer, so a nested entry is not blamed as a
 * frontend.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * The hc2 blame point where a transaction enters the application: it traces a call only when the
 * thread is in no component yet.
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
		// The check runs per call, at allocation, before any start.
		return getComponentTracer().isInTransaction() ? null : this;
	}
}
