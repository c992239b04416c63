/*
 * Checked exception with no message, raised by a repeated start of an ITask.
 */
package com.dorratra.util.task;

/**
 * Thrown by ITask_startTask when the task has been started before.
 */
public class TaskAlreadyStartedException extends Exception
{
	private static final long serialVersionUID = 2785561320454036819L;
}
