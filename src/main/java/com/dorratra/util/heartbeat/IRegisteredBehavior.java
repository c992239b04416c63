package com.dorratra.util.heartbeat;

/**
 * The handle of a behavior added to an IntervalHeartbeat.
 */
public interface IRegisteredBehavior
{
	/**
	 * Answers whether the behavior is still on its heartbeat and enabled.
	 */
	public boolean IRegisteredBehavior_isActive();

	/**
	 * A disabled behavior stays on its heartbeat but does not run; enabling it runs it one
	 * period later.
	 */
	public void IRegisteredBehavior_setEnableState(boolean enabled);

	/**
	 * The next run comes one new period from now.
	 */
	public void IRegisteredBehavior_setPeriod(long periodInMillis);

	/**
	 * Takes the behavior off its heartbeat.
	 */
	public void close();
}
