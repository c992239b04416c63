package com.dorratra.util.task;

/**
 * A task that may be paused or stopped while it runs.
 */
public interface IInterruptableTask extends ITask
{
}
