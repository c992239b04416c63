/*
 * Extends Action with a direct trigger that may throw on cancellation and a query for cancellation
 * after the run. clone is declared public so that a finished action can be copied and recorded, as
 * LinkedExtendedActionWrapper does.
 */
package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * A Swing action that can be triggered directly, can be cancelled by its user while it runs, and
 * can be copied once done.
 */
public interface IExtendedAction extends Action, Cloneable {
	/**
	 * Performs the action.
	 * @throws ExtendedActionException if the action was cancelled
	 */
	public void IExtendedAction_triggerAction(ActionEvent actionEvent) throws ExtendedActionException;

	public boolean IExtendedAction_wasCancelled();

	public Object clone() throws CloneNotSupportedException;
}
