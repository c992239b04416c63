/*
 * A blame point tracer that traces only calls whose parameterized name can be formatted. Start
 * formats the name, stores it on the invocation data under this tracer's index and starts the
 * blame point with it. Finish reads that stored name back and finishes only when it is non-null.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.portals.common.StandardBlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

public class PortletNameAwareBlamePointTracer extends StandardBlamePointTracer
{

	public PortletNameAwareBlamePointTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe,
			Object sampleTraceeInstance)
	{
		super(agent, attributes, probe, sampleTraceeInstance);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{

		String formattedName = formatParameterizedName(invocationData);
		if (formattedName != null)
		{
			invocationData.setComponentNameAt(formattedName, tracerIndex);
			doStartBlamePointTrace(tracerIndex, invocationData, formattedName);
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
	{

		// Finish uses the name that start stored instead of formatting it again, so both ends of
		// the blame point share one name.
		String overriddenName = invocationData.getComponentNameAt(tracerIndex);
		if (overriddenName != null)
			doFinishBlamePointTrace(tracerIndex, invocationData, overriddenName);
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
