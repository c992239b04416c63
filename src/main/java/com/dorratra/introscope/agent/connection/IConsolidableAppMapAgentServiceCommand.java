/*
 * Declares a consolidable command sent to the app-map service; the sender hands it over only when
 * the connection implements that service, and otherwise reports 1.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * A consolidable command for the Enterprise Manager's app-map service.
 */
public interface IConsolidableAppMapAgentServiceCommand extends IConsolidableAgentCommand
{
	public void handleAgentCommand(IAppMapAgentService service) throws ConnectionException;
}
