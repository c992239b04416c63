/*
 * On the receiving side of an HTTP call, reads the CorID header that WPSClientHTTPTracer writes.
 * When the header is present and non-empty, it constructs a CorrelationId from it. The header is
 * fetched by calling getHeader(String) on the probed method's first argument through
 * WESBUtils.invokeMethodOnObject. Any failure goes to WESBUtils.handleError, and finishTrace does
 * nothing.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Extract(Server) CorrelationId from the HTTP request header
 */
public class WPSServerHttpTracer extends ASingleInstanceTracerFactory
{
	private IAgent mAgent;
	private ReentrancyLevel fReEntryLeveL;

	public WPSServerHttpTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object objectInstrumented)
	{
		super(agent, attributeListing, probeIdentification, objectInstrumented);
		mAgent = agent;
		// The reentrancy level is computed once here from the kNone default.
		this.fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	public void ITracer_startTrace(int index, InvocationData data) 
	{
		try {
			Object context = data.getInvocationParameterAsObject(0);
			Object header = WESBUtils.invokeMethodOnObject(context,"getHeader",new Class[]{String.class},new Object[]{"CorID"});
			// A null or empty header leaves the correlation state untouched.
			if(header!=null&&!header.equals(""))
			{
				// toString turns the reflective result into the id string; the CorrelationId
				// instance is built only for its side effects and not kept.
				new CorrelationId(header.toString());
			}
		} 
		catch (Throwable exception)
		{
			WESBUtils.handleError(mAgent, "WProcServer_Error_TT", exception);
		}
	}

	public void ITracer_finishTrace(int index, InvocationData data) 
	{

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
	{
		return fReEntryLeveL;
	}

	public boolean ITracerFactory_isShutoff() 
	{
		return false;
	}
}
