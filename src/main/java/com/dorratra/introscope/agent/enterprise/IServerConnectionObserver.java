/*
 * Callbacks an implementer receives about two kinds of event: changes in the agent's link to its
 * Enterprise Manager, and controls the Enterprise Manager sends over that link, which change which
 * metrics are reported, whether reporting happens at all, and which transaction trace filters
 * apply.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * Told of the agent's connection to its Enterprise Manager and of the controls the Enterprise
 * Manager sends over it.
 */
public interface IServerConnectionObserver
{
	public void serverConnected();

	public void serverDisconnected();

	public void serverConnectionCycleFailed(int cycleCount);

	public void agentControlStartReportingMetric(AgentMetric metric);

	public void agentControlStopReportingMetric(AgentMetric metric);

	public void agentControlSetReportingState(boolean report);

	public void agentControlAddTTFilter(ITransactionTraceFilter filter);

	public void agentControlRemoveTTFilter(ITransactionTraceFilter filter);
}
