/*
 * Runs the wrapped action and, when it reports no cancellation, stores a clone of it with the
 * shared monitor. The peer link is only held here, for the broker's use.
 */
package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

/**
 * One of two actions that a {@linkplain LinkedExtendedActionBroker} runs one after the other. A
 * completed action is recorded, as a copy, with its monitor; a cancelled one throws
 * ExtendedActionException so that its peer is not run.
 */
public class LinkedExtendedActionWrapper extends AExtendedActionWrapper {
	private static final long serialVersionUID = 1L;

	private final ExtendedActionMonitor fActionMonitor;

	private LinkedExtendedActionWrapper fPeerLinkedAction;

	public LinkedExtendedActionWrapper(IExtendedAction action, ExtendedActionMonitor actionMonitor) {
		super(action);
		fActionMonitor = actionMonitor;
	}

	public void setPeerLinkedExtendedAction(LinkedExtendedActionWrapper peerLinkedAction) {
		fPeerLinkedAction = peerLinkedAction;
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
		IExtendedAction action = getWrappedExtendedAction();
		// An ExtendedActionException thrown by the wrapped action passes straight up. A
		// cancellation reported only through wasCancelled becomes the same exception here, so
		// callers see one signal either way.
		action.IExtendedAction_triggerAction(actionEvent);
		if (action.IExtendedAction_wasCancelled())
			throw new ExtendedActionException();
		try {
			// An action whose clone fails is not recorded, yet it still counts as done.
			fActionMonitor.addExtendedAction((IExtendedAction) action.clone());
		} catch (CloneNotSupportedException e) {
			// not recorded
		}
	}
}
