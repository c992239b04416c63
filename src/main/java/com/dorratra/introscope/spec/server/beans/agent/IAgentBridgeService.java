package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * What the Enterprise Manager tells an agent about its settings.
 */
public interface IAgentBridgeService
{
	/** The app-map aging time in milliseconds the Enterprise Manager asks for; 0 or less when it has none. */
	public long getGranularityForAgent() throws ConnectionException;
}
