/*
 * Registers itself as enabled, with no immediate run, and relies on the heartbeat to call
 * ITimestampedRunnable_execute. That final method ignores the timestamp and closes the handle once
 * execute() answers true.
 */
package com.dorratra.util.heartbeat;

/**
 * Work that adds itself to a heartbeat when built, runs every delay until execute() answers
 * true, and then takes itself off.
 */
public abstract class WaitAndExecuteBehavior implements ITimestampedRunnable
{
	/** Set once addBehavior returns; the first run comes a delay later. */
	private volatile IRegisteredBehavior fBehavior;

	public WaitAndExecuteBehavior(IntervalHeartbeat heartbeat, long delayInMillis, String name)
	{
		fBehavior = heartbeat.addBehavior(this, name, true, delayInMillis, false);
	}

	public final void ITimestampedRunnable_execute(long nowInMillis)
	{
		// close runs on the heartbeat thread during the run, so the behavior is taken off along
		// with its already-advanced next run.
		if (execute())
			fBehavior.close();
	}

	/**
	 * Answers true when the work is done and needs no further run.
	 */
	protected abstract boolean execute();
}
