/*
 * Accepts work to be run later, in the order it was added.
 */
package com.dorratra.util.task;

/**
 * Runs the items added to it, in the order they were added.
 */
public interface IExecutionQueue
{
	public void IExecutionQueue_addExecutableItem(IExecutableItem item);
}
