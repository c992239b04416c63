/*
 * Carries the correlation id across JMS messages as the object property CorID. A probed method
 * named onMessage or receive (in any case) is the receiving side: it reads CorID from the message
 * in argument 0 and builds a CorrelationId from it when the value is non-empty. Any other method
 * is the sending side: it writes the current outgoing correlation id into the message with
 * setObjectProperty. Only the sending side decrements the correlation count in finishTrace.
 * Property access goes through WESBUtils.invokeMethodOnObject, and failures at start go to
 * WESBUtils.handleError.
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
 * Inject(Client)/Extract(Server) CorrelationId from JMS Messages
 * 
 */
public class WPSCorTracer extends ASingleInstanceTracerFactory
{
	private IAgent mAgent;
	private ReentrancyLevel fReEntryLeveL;
	/**
	 * Shared by startTrace and finishTrace, but recomputed from the probe name at the start of
	 * each.
	 */
	private boolean isServer;

	private static final String ONMESSAGE = "onMessage";
	private static final String RECEIVE = "receive";

	private static final String GET_OBJECT_PROPERTY_METHOD = "getObjectProperty";
	private static final String SET_OBJECT_PROPERTY_METHOD = "setObjectProperty";


	public WPSCorTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object objectInstrumented)
	{
		super(agent, attributeListing, probeIdentification, objectInstrumented);

		mAgent = agent;

		this.fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}


	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{

		try {
			String correlationString = null;
			isServer = false;
			int parameterCount = 0;

			// Argument 0 is null-checked on both sides, even though the sending side may switch to
			// argument 1 below.
			Object currentMessageObject = data.getInvocationParameterAsObject(0);

			isServer = data.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase(ONMESSAGE) || data.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase(RECEIVE); 
			if(currentMessageObject!=null)
			{
				try
				{
					// A failed getObjectProperty is caught here and logged at debug and info
					// level, leaving correlationString null; on the receiving side neither branch
					// below then runs.
					correlationString = isServer ? (String) WESBUtils.invokeMethodOnObject(currentMessageObject, GET_OBJECT_PROPERTY_METHOD, new Class[] { String.class }, new Object[]{ "CorID" }) : "";
				}
				catch(Exception e)
				{
					mAgent.IAgent_getModuleFeedback().debug("WPSCorTracer - Message Object Class is:" + currentMessageObject.getClass().getName());
					mAgent.IAgent_getModuleFeedback().info("WPSCorTracer - PROPERTY_METHOD not found. Trying alternate...:");
				}
				// On the sending side correlationString is always the empty string at this point,
				// so only the else-if branch can apply.
				if(correlationString!=null && !correlationString.equals(""))
				{
					new CorrelationId(correlationString);
				}
				else if(!isServer)
				{
					// with two or five parameters the message is the second one
					parameterCount = data.getInvocationParameterCount() ;
					// With any other count, for example 1 or 3, argument 0 stays the message.
					if(parameterCount==2 || parameterCount==5)
					{
						currentMessageObject = data.getInvocationParameterAsObject(1);
					}

					//Get the Correlation id
					CorrelationId corIdTmp = new CorrelationId();
					correlationString = corIdTmp.getOutgoingCorrelationIdStrippedForHeader();
					// The setter is looked up with parameter types String and Object, so the id is
					// stored as an object property.
					WESBUtils.invokeMethodOnObject(currentMessageObject, SET_OBJECT_PROPERTY_METHOD, new Class[] { String.class, Object.class}, new Object[]{"CorID", correlationString});
				}
			}
			else
			{
				// A null first argument is only logged; on the sending side finishTrace still
				// decrements the count.
				mAgent.IAgent_getModuleFeedback().error("WPSCorTracer: currentMessageObject is null ");
			}

		}

		catch (Throwable exception) 
		{
			WESBUtils.handleError(mAgent, "WProcServer_Error_TT", exception);
		}
	}	

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		// Only the sending side (neither onMessage nor receive) decrements the correlation count.
		isServer = data.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase(ONMESSAGE) || data.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase(RECEIVE);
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
