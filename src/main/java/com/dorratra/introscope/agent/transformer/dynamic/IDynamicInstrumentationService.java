package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Dynamic instrumentation as the Enterprise Manager sees it: whether it is on, and its status.
 */
public interface IDynamicInstrumentationService
{
	public boolean isEnabled();

	/**
	 * @return -1 when the service has no status of its own
	 */
	public int getDynamicInstrumentationStatusCode(boolean forceRecomputation);

	/**
	 * Sends the status again, as when the agent's name changes.
	 */
	public void forceBroadcast();
}
