package com.dorratra.ui.action;

import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;

/**
 * This class is a special {@linkplain IExtendedAction}
 * that will be listening to the internal wrapped action.  Whenever that inner wrapped action
 * is triggered, this wrapper will clone the inner wrapped action, and then add that
 * cloned action to its monitor.
 * 
 */
public class MonitoredExtendedActionWrapper extends AExtendedActionWrapper {
	private static final long serialVersionUID = 3699068456325247725L;

	private ExtendedActionMonitor fActionMonitor;

	public MonitoredExtendedActionWrapper(IExtendedAction action, ExtendedActionMonitor actionMonitor) {
		super(action);
		Assertion.wilyAssert(actionMonitor != null);
		fActionMonitor = actionMonitor;
	}
	
	/**
	 * Only actions that finish without being cancelled are recorded. The monitor receives a clone,
	 * not the wrapped action itself.
	 */
	protected void doTriggerAction(ActionEvent actionEvent) {
		IExtendedAction action = getWrappedExtendedAction();
		try {
			action.IExtendedAction_triggerAction(actionEvent);
			if (! action.IExtendedAction_wasCancelled()) {
				try {
					IExtendedAction clonedAction = (IExtendedAction) action.clone();
					fActionMonitor.addExtendedAction(clonedAction);
				} catch (CloneNotSupportedException cnse) {
					// Reached only when clone() is unsupported. The assertion reports it, and
					// nothing is added to the monitor.
					Assertion.wilyAssert(false, new StringBuffer().append("Action could not be cloned for unkown reason: ").append(action).toString());
				}
			}
		} catch (ExtendedActionException ae) {
			// Do not record cancelled actions
		}
	}
	
}
