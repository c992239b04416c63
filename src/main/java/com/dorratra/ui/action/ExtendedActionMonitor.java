/*
 * LinkedExtendedActionWrapper adds a clone of each completed action here. The add is synchronized,
 * so actions added from several threads are all kept, in order of arrival.
 */
package com.dorratra.ui.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the actions that were carried out, in order.
 */
public class ExtendedActionMonitor {
	private final List<IExtendedAction> fActions = new ArrayList<IExtendedAction>();

	public synchronized void addExtendedAction(IExtendedAction action) {
		fActions.add(action);
	}
}
