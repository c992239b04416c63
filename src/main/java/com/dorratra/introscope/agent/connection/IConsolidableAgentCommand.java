/*
 * Declares a queued command that takes in later commands of equal key while it waits.
 */
package com.dorratra.introscope.agent.connection;

/**
 * A command for the Enterprise Manager that waits in the queue and takes in later commands of the
 * same key, so they go out in one send.
 */
public interface IConsolidableAgentCommand
{
	public String getKey();

	/**
	 * Called on the waiting command with the newer one; the newer one is never queued and so is
	 * never told an outcome.
	 */
	public void merge(IConsolidableAgentCommand command);

	/** @param success 0 sent, 1 no connection, 2 the send failed */
	public void onAgentCommandCompletion(int success);
}
