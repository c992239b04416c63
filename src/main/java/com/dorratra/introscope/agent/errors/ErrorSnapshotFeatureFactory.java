/*
 * Reports an application error to the running agent: it obtains the agent, checks the profile
 * switch, and passes the message to the agent's component tracer together with the tracer
 * component running on the calling thread. The result is false, and nothing is recorded, when no
 * agent can be obtained or the switch reads false.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeInvocation;

/**
 * Error snapshots: an error in the application, with the transaction it happened in, sent to the
 * Enterprise Manager. They are on unless the agent profile sets
 * introscope.agent.errorsnapshots.enable to false.
 */
public final class ErrorSnapshotFeatureFactory
{
	/**
	 * Read with true as the default, so leaving the property out keeps snapshots on.
	 */
	public static final String kEnableProperty = "introscope.agent.errorsnapshots.enable";

	private ErrorSnapshotFeatureFactory()
	{
	}

	/**
	 * Flags the error in the calling thread's transaction, which sends one error snapshot, named
	 * after the component the error is flagged in, with the messages of the errors flagged in it
	 * (ComponentTracer.flagError).
	 *
	 * @return whether the error is recorded: false without an agent or with error snapshots off
	 */
	public static boolean flagErrorInManagedApplication(String errorMessage)
	{
		IAgent agent;
		try
		{
			agent = AgentShim.getAgent();
		}
		catch (AgentNotAvailableException e)
		{
			// Having no agent becomes a false result, so callers never see the exception.
			return false;
		}
		if (!agent.IAgent_getIndexedProperties().getBooleanProperty(kEnableProperty, true))
			return false;
		// The component is looked up at call time, so the error goes to whichever tracer is
		// running on this thread right now.
		agent.IAgent_getComponentTracer().flagError(errorMessage, ProbeInvocation.getRunningTracerComponent());
		return true;
	}
}
