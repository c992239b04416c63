/*
 * Wraps an interruptable task as a one-way action whose trigger starts that task. A second trigger
 * after the task has started does nothing, because TaskAlreadyStartedException is swallowed.
 */
package com.dorratra.ui.action.task;

import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.util.task.IInterruptableTask;
import com.dorratra.util.task.TaskAlreadyStartedException;

import java.awt.event.ActionEvent;

/**
 * A simple {@linkplain AOneWayExtendedAction} that
 * delegates to {@linkplain IInterruptableTask#ITask_startTask()}. 
 */
public class StartInterruptableTaskExtendedAction extends AOneWayExtendedAction {
	private static final long serialVersionUID = 318367808104225125L;
	
	private IInterruptableTask fInterruptableTask;
	
	private StartInterruptableTaskExtendedAction() {};

	public StartInterruptableTaskExtendedAction(IInterruptableTask interruptableTask) {
		fInterruptableTask = interruptableTask;
	}


	protected void doTriggerAction(ActionEvent actionEvent) {
		try {
			// Only TaskAlreadyStartedException is caught, so any other exception from starting the
			// task still reaches the caller.
			fInterruptableTask.ITask_startTask();
		} catch (TaskAlreadyStartedException tase) {
			// Task was already started, do nothing.
		}
	}

}
