package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.enterprise.IEnterpriseManagerConnection;

/**
 * The Enterprise Manager the agent is connected to.
 */
public class ConnectedServer
{
	private final IEnterpriseManagerConnection fConnection;

	public ConnectedServer(IEnterpriseManagerConnection connection)
	{
		fConnection = connection;
	}

	/**
	 * The in-process Enterprise Manager stays connected for the life of the process.
	 */
	public boolean isConnected()
	{
		return fConnection != null;
	}
}
