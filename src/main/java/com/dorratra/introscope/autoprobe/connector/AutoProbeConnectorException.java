/*
 * Checked, message-only exception that the connector's JVM utilities throw when an archive or
 * entry is absent.
 */
package com.dorratra.introscope.autoprobe.connector;

/**
 * The identity of the JVM an AutoProbe Connector runs on cannot be found.
 */
public class AutoProbeConnectorException extends Exception
{
	public AutoProbeConnectorException(String message)
	{
		super(message);
	}
}
