/*
 * Work with a single start; a second start throws TaskAlreadyStartedException.
 */
package com.dorratra.util.task;

/**
 * Work that is started once.
 */
public interface ITask
{
	public void ITask_startTask() throws TaskAlreadyStartedException;
}
