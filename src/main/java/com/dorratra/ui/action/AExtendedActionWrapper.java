/*
 * Runs subclass behaviour through doTriggerAction from both entry points.
 * IExtendedAction_triggerAction lets a cancellation reach its caller. actionPerformed, which Swing
 * calls and which cannot throw a checked exception, catches the cancellation and stops there.
 * Whether the action was cancelled is read from the wrapped action and not kept here.
 */
package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An extended action that adds behaviour around another one. It is cancelled when the wrapped
 * action was.
 */
public abstract class AExtendedActionWrapper extends AbstractAction implements IExtendedAction {
	private static final long serialVersionUID = 1L;

	private final IExtendedAction fWrappedAction;

	protected AExtendedActionWrapper(IExtendedAction action) {
		fWrappedAction = action;
	}

	public IExtendedAction getWrappedExtendedAction() {
		return fWrappedAction;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		try {
			doTriggerAction(actionEvent);
		} catch (ExtendedActionException e) {
			// cancelled by the user
		}
	}

	public void IExtendedAction_triggerAction(ActionEvent actionEvent) throws ExtendedActionException {
		doTriggerAction(actionEvent);
	}

	public boolean IExtendedAction_wasCancelled() {
		return fWrappedAction.IExtendedAction_wasCancelled();
	}

	/**
	 * Public to meet IExtendedAction; the copy shares the wrapped action, because only the field
	 * reference is copied.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	protected abstract void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException;
}
