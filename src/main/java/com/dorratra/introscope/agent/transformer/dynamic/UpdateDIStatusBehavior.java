/*
 * Registers itself on the agent's common heartbeat. On each tick it reads the transformer's status
 * code and forces the dynamic instrumentation service to broadcast only when that code differs
 * from the last one broadcast; the first tick always broadcasts.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Broadcasts the dynamic instrumentation status each time it changes, checked on the agent's
 * common heartbeat.
 */
public class UpdateDIStatusBehavior implements ITimestampedRunnable
{
	/**
	 * Heartbeat period handed to addBehavior: 15000 ms is 15 seconds.
	 */
	private static final long kPeriodInMillis = 15000;

	private final IAgent fAgent;
	private final IDynamicInstrumentationTransformer fTransformer;
	private boolean fSent;
	private int fLastStatus;

	public UpdateDIStatusBehavior(IAgent agent, IDynamicInstrumentationTransformer transformer)
	{
		fAgent = agent;
		fTransformer = transformer;
	}

	public void start()
	{
		fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "Dynamic Instrumentation Status", true, kPeriodInMillis, true);
	}

	public void ITimestampedRunnable_execute(long nowInMillis)
	{
		int status = fTransformer.getDynamicInstrumentationStatusCode(false);
		// fSent starts false, so the first run broadcasts even when the code equals fLastStatus's
		// default of 0.
		if (fSent && status == fLastStatus)
		{
			return;
		}
		fSent = true;
		fLastStatus = status;
		fTransformer.getDynamicInstrumentationService().forceBroadcast();
	}
}
