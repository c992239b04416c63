/*
 * Base for actions that cannot be cancelled: both the Swing callback and the direct trigger call
 * doTriggerAction, which declares no checked exception, and wasCancelled always answers false.
 */
package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An extended action that runs to its end once triggered: it is never cancelled.
 */
public abstract class AOneWayExtendedAction extends AbstractAction implements IExtendedAction {
	private static final long serialVersionUID = 1L;

	public void actionPerformed(ActionEvent actionEvent) {
		doTriggerAction(actionEvent);
	}

	public void IExtendedAction_triggerAction(ActionEvent actionEvent) {
		doTriggerAction(actionEvent);
	}

	public boolean IExtendedAction_wasCancelled() {
		return false;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	protected abstract void doTriggerAction(ActionEvent actionEvent);
}
