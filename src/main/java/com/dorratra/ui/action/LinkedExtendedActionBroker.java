/*
 * Pairs two actions so each can find the other. Each setter wraps its action and monitor in a
 * LinkedExtendedActionWrapper and stores its event. Once both sides are set, the two wrappers are
 * pointed at each other. triggerLinkedActions then fires action 1 and then action 2, each with its
 * stored event.
 */
package com.dorratra.ui.action;

import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;

/**
 * A simple class that can be used by a
 * {@linkplain LinkedExtendedActionWrapper} to find its linked action.
 */
public class LinkedExtendedActionBroker {
	private LinkedExtendedActionWrapper fPeerLinkedAction1;

	private LinkedExtendedActionWrapper fPeerLinkedAction2;

	private ActionEvent fActionEvent1;

	private ActionEvent fActionEvent2;

	public void setLinkedAction1(IExtendedAction action1, ExtendedActionMonitor actionMonitor1, ActionEvent actionEvent1) {
		// Each side may be set only once, as the assertion checks.
		Assertion.wilyAssert(fPeerLinkedAction1 == null);
		fPeerLinkedAction1 = new LinkedExtendedActionWrapper(action1, actionMonitor1);
		fActionEvent1 = actionEvent1;
		// Linking happens in whichever setter completes the pair, so the two setters may be called
		// in either order.
		linkActionsIfPossible();
	}

	public void setLinkedAction2(IExtendedAction action2, ExtendedActionMonitor actionMonitor2, ActionEvent actionEvent2) {
		Assertion.wilyAssert(fPeerLinkedAction2 == null);
		fPeerLinkedAction2 = new LinkedExtendedActionWrapper(action2, actionMonitor2);
		fActionEvent2 = actionEvent2;
		linkActionsIfPossible();
	}

	public IExtendedAction getLinkedAction1() {
		return fPeerLinkedAction1;
	}

	public IExtendedAction getLinkedAction2() {
		return fPeerLinkedAction2;
	}
	
	public void triggerLinkedActions() {
		// Both setters must have run first, because both wrappers are used without a null check.
		try {
			// If action 1 throws ExtendedActionException, action 2 is skipped because control
			// jumps to the catch.
			fPeerLinkedAction1.IExtendedAction_triggerAction(fActionEvent1);
			fPeerLinkedAction2.IExtendedAction_triggerAction(fActionEvent2);
		} catch (ExtendedActionException ae) {
			// If one action is cancelled, don't perform anymore actions
		}
	}

	private void linkActionsIfPossible() {
		if (fPeerLinkedAction1 != null && fPeerLinkedAction2 != null) {
			fPeerLinkedAction1.setPeerLinkedExtendedAction(fPeerLinkedAction2);
			fPeerLinkedAction2.setPeerLinkedExtendedAction(fPeerLinkedAction1);
		}
	}
}
