/*
 * Carries the correlation id across SIB messages in the user property CorID. The role is decided
 * on each call from the probed method's name. A method named onMessage (in any case) is the
 * receiving side: it reads CorID from argument 0 and builds a CorrelationId from it when the value
 * is non-empty. Any other method is the sending side: it takes the message from argument 2, fills
 * in empty outgoing caller node data and writes the outgoing correlation id into the message. Only
 * the sending side decrements the correlation count in finishTrace.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.properties.AttributeListing;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Inject(Client)/Extract(Server) CorrelationId from SIB Messages
 */
public class WPSCorSIBMsgTracer extends ASingleInstanceTracerFactory
{
	private IAgent mAgent;
	private ReentrancyLevel fReEntryLeveL;
	/**
	 * An instance field overwritten from the probe name at the start of both startTrace and
	 * finishTrace.
	 */
	private boolean isServer;

	public WPSCorSIBMsgTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object objectInstrumented)
	{
		super(agent, attributeListing, probeIdentification, objectInstrumented);

		mAgent = agent;

		this.fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{

		try {
			Method method =null;
			Class intfc[]=null;
			isServer = false;
			Object currentMessageObject = null;

			isServer = data.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase("onMessage");

			// The message is argument 0 for onMessage and argument 2 for every other probed
			// method.
			currentMessageObject = isServer ? data.getInvocationParameterAsObject(0) : data.getInvocationParameterAsObject(2);

			intfc = currentMessageObject.getClass().getInterfaces();
			Class params[] = { String.class };
			// getInterfaces returns only the interfaces the message's class itself declares, in
			// declaration order; if the first one lacks these methods, the lookup throws and the
			// error goes to handleError.
			method = intfc[0].getMethod("getUserProperty", params);

			String correlationString = null;
			// The sending side never reads the property; the empty string makes the first test
			// below fail, so control moves to the sending branch.
			correlationString = isServer ? (String) method.invoke(currentMessageObject, "CorID") : "";
			// On the receiving side a null or empty CorID matches neither branch, so no
			// correlation id is set.
			if(correlationString!=null && !correlationString.equals(""))
			{
				new CorrelationId(correlationString);
			}
			else if(!isServer)
			{
				Class params2[] = { String.class , Serializable.class};
				method = intfc[0].getMethod("setUserProperty", params2);

				//Get the Correlation id
				CorrelationId corIdTmp = new CorrelationId();
				// When the outgoing caller node id is empty or null, the incoming called-by node
				// id and type are copied into the outgoing slots before the id is written.
				if("".equals(ComponentTracer.staticGetCrossProcessDataCache().getOutgoingCallerNodeId())||ComponentTracer.staticGetCrossProcessDataCache().getOutgoingCallerNodeId()==null)
				{
					String incomingCalledByNodeId = ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId();
					ComponentTracer.staticGetCrossProcessDataCache().setOutgoingCallerNodeId(incomingCalledByNodeId);
					String incomingCalledByNodeType = ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeType();
					ComponentTracer.staticGetCrossProcessDataCache().setOutgoingCallerNodeType(incomingCalledByNodeType);
				}
				// Read after the node data fix-up, so the id is taken with the outgoing slots
				// already filled.
				correlationString = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
				method.invoke(currentMessageObject, "CorID", correlationString);
			}

		}

		catch ( Throwable exception) 
		{
			WESBUtils.handleError(mAgent, "WProcServer_Error_TT", exception);
		}

	}	



	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		// The role is recomputed from the probe name instead of relying on the value left by
		// startTrace.
		isServer = data.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase("onMessage");
		if(!isServer)
		{
			CorrelationId correlationId = new CorrelationId();
			correlationId.decrementCorrelationCount();
		}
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
