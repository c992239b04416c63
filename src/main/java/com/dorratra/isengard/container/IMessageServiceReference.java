package com.dorratra.isengard.container;

/**
 * A service registered with the other side of the connection.
 */
public interface IMessageServiceReference
{
	/**
	 * Withdraws the service; the other side can no longer call it.
	 */
	public void unregister() throws Exception;
}
