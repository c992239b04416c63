package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Test tracer on the host's start: it loads the business definition support the way BtcNameHelper
 * does and waits until the Enterprise Manager stand-in has handed it the definitions, which the
 * support asks for only some seconds after it is loaded.
 */
public class BizDefWaitTracer extends ASingleInstanceTracerFactory
{
	private final BizDefAdministrator fSupport;

	public BizDefWaitTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fSupport = (BizDefAdministrator) agent.IAgent_getTracerAdministrator()
				.loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance();
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (!fSupport.isPatternSetInitialized() && System.currentTimeMillis() < deadline)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
	}
}
