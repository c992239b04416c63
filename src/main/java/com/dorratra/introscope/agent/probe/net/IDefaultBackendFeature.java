/*
 * A read-only view of a thread's backend; in the factory's implementation, "untouched" means
 * exactly that the host is null.
 */
package com.dorratra.introscope.agent.probe.net;

/**
 * The network backend (host and port) the current thread's most recent blame frame talked to.
 */
public interface IDefaultBackendFeature
{
	public boolean backendWasTouchedInMostRecentBlameFrame();

	public String getHost();

	public int getPort();
}
