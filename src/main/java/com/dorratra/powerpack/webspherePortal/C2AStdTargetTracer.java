package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Records the current portlet as the C2A target.
 * @see C2AStdSourceTracer
 */
public class C2AStdTargetTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Constructor
	 * @param agent
	 * @param parameters
	 * @param probe
	 * @param sampleTracedObject
	 */
	public C2AStdTargetTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);

	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{

	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// The current portlet is stored as the C2A target when the call finishes.
		// C2ALegacyTargetTracer does not read this value; it takes the target from the wrapper's
		// field instead.
		PortalInfo.setC2Atarget(PortalInfo.getCurrentPortletName());

	}



	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
