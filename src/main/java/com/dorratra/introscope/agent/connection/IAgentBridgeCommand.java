/*
 * Declares a command queued for the server's agent bridge: it runs against the bridge service when
 * the queue is drained, and then learns the outcome as a code.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * A command that asks the Enterprise Manager's agent bridge.
 */
public interface IAgentBridgeCommand
{
	/**
	 * Throwing ConnectionException makes the outcome reported to it 2.
	 */
	public void handleAgentCommand(IAgentBridgeService bridge) throws ConnectionException;

	/** @param result 0 done, 1 no connection, 2 failed */
	public void onAgentCommandCompletion(int result);
}
