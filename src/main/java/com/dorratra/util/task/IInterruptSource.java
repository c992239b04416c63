/*
 * Lets a long task cooperate with whoever controls it: between steps it polls for a pause or a
 * stop, and at the end it reports whether it cancelled or finished.
 */
package com.dorratra.util.task;

/**
 * What a long task asks, between its steps, whether to pause or stop, and tells when it ends.
 */
public interface IInterruptSource
{
	/**
	 * Returns once the task may go on.
	 */
	public void IInterruptSource_pauseIfNecessary();

	public boolean IInterruptSource_shouldStop();

	/**
	 * The task stopped before its end.
	 */
	public void IInterruptSource_hasCancelled();

	public void IInterruptSource_hasFinished();
}
