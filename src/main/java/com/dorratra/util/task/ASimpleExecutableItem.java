/*
 * Base for items that never skip themselves: shouldStillExecute is always true, and the abort hook
 * does nothing.
 */
package com.dorratra.util.task;

/**
 * An item that always runs; subclasses give only IExecutableItem_execute.
 */
public abstract class ASimpleExecutableItem implements IExecutableItem
{
	public boolean IExecutableItem_shouldStillExecute()
	{
		return true;
	}

	public void IExecutableItem_executionAborted()
	{
	}
}
