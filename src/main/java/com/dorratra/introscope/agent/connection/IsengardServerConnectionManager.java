package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.enterprise.IEnterpriseManagerConnection;

/**
 * The agent's connection to its Enterprise Manager.
 */
public class IsengardServerConnectionManager
{
	private final ConnectedServer fConnectedServer;

	/**
	 * @param connection null when the agent has no Enterprise Manager
	 */
	public IsengardServerConnectionManager(IEnterpriseManagerConnection connection)
	{
		fConnectedServer = (connection == null) ? null : new ConnectedServer(connection);
	}

	/**
	 * @return null while no server is connected
	 */
	public ConnectedServer getConnectedServer()
	{
		return fConnectedServer;
	}

	/**
	 * The observer is told at once when the server is connected; the in-process Enterprise Manager
	 * never goes down.
	 */
	public void addConnectionObserver(IServerConnectionNotification observer)
	{
		if (fConnectedServer != null && fConnectedServer.isConnected())
			observer.connectionUp();
	}
}
