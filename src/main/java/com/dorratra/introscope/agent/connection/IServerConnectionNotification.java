/*
 * Declares the callbacks for the server connection coming up or going down.
 */
package com.dorratra.introscope.agent.connection;

/**
 * Told when the connection to the Enterprise Manager comes up or goes down.
 */
public interface IServerConnectionNotification
{
	public void connectionUp();

	public void connectionDown();
}
