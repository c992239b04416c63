package com.dorratra.util.heartbeat;

/**
 * Work that a heartbeat runs on its period.
 */
public interface ITimestampedRunnable
{
	/**
	 * @param nowInMillis the time of this run, in milliseconds since the epoch
	 */
	public void ITimestampedRunnable_execute(long nowInMillis);
}
