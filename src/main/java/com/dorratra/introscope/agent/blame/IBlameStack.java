/*
 * Declares the per-thread blame stack that blame points push and pop. Parameters can be given at
 * the push, supplied lazily through a callback, or added afterwards to the top frame. A snapshot
 * captures the stack for blaming a component's data, and tear-down discards the transaction.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * The components a thread is in, outermost first: a blame point adds its component when its call
 * starts and removes it when the call ends.
 */
public interface IBlameStack
{
	/**
	 * Pushes a component with no parameters; each push is meant to be matched by a removal of the
	 * same component when the call ends.
	 */
	public void IBlameStack_addComponent(String component);

	/**
	 * Pushes a component with one parameter already known.
	 */
	public void IBlameStack_addComponent(String component, String parameterName, String parameterValue);

	/**
	 * Pushes a component whose parameters are asked of the callback only when they are needed.
	 */
	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback);

	/**
	 * Adds a parameter to the component on top.
	 */
	public void IBlameStack_addExtraParameter(String parameterName, String parameterValue);

	public void IBlameStack_removeComponent(String component);

	/**
	 * The stack as the component's data points are to be blamed.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(String component);

	public boolean IBlameStack_isEmpty();

	/**
	 * Forgets the transaction in progress.
	 */
	public void IBlameStack_tearDown();
}
