/*
 * Work with a last-moment check: AsynchExecutionQueue asks shouldStillExecute, then calls either
 * execute or executionAborted, never both.
 */
package com.dorratra.util.task;

/**
 * Work handed to an IExecutionQueue.
 */
public interface IExecutableItem
{
	public void IExecutableItem_execute();

	/**
	 * Asked just before the item would run; false skips it, and the item is told through
	 * IExecutableItem_executionAborted.
	 */
	public boolean IExecutableItem_shouldStillExecute();

	public void IExecutableItem_executionAborted();
}
