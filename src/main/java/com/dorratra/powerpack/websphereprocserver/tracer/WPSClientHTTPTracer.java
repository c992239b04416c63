/*
 * On the client side of an HTTP binding call, writes the current outgoing correlation id into the
 * outgoing request as the header CorID. The request is the probed method's first argument and is
 * reached by reflection through a public setHeader(String, String). Any request type that has that
 * method therefore works. Failures at start go to WESBUtils.handleError, and finishTrace
 * decrements the correlation count.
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

import java.lang.reflect.Method;

/**
 * Injects the correlation id for HTTP Binding
 *
 */
public class WPSClientHTTPTracer extends ASingleInstanceTracerFactory
{
	private IAgent mAgent;
	private ReentrancyLevel fReEntryLeveL;

	public WPSClientHTTPTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object objectInstrumented) 
	{
		super(agent, attributeListing, probeIdentification, objectInstrumented);

		mAgent = agent;

		// The reentrancy level is computed once from the kNone default and returned unchanged
		// afterwards.
		this.fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		try {
			Method method =null;
			Object httpRequestObject = null;
			Class params[] ={String.class, String.class};


			httpRequestObject = data.getInvocationParameterAsObject(0);
			// getMethod finds only public methods, inherited ones included; when none matches it
			// throws, no header is set, and the error goes to handleError.
			method = httpRequestObject.getClass().getMethod("setHeader",params);

			//Get the Correlation id
			CorrelationId corIdTmp = new CorrelationId();
			String correlationString = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();

			// The header name CorID is the one WPSServerHttpTracer reads on the receiving side.
			method.invoke(httpRequestObject, "CorID", correlationString);
		}

		catch ( Throwable exception) 
		{
			WESBUtils.handleError(mAgent, "WProcServer_Error_TT", exception);
		}

	}	

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		CorrelationId correlationId = new CorrelationId();
		// The count is decremented on every finish, including calls where startTrace failed to set
		// the header.
		correlationId.decrementCorrelationCount();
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
