/*
 * Checks that a LinkedExtendedActionBroker runs its first linked action and then its second, each
 * with its own event, and that cancelling the first stops the second. Each action records
 * "name:command" into the shared list fRan.
 */
package com.dorratra.ui.action;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LinkedExtendedActionBrokerTest
{
	private final List<String> fRan = new ArrayList<String>();

	/**
	 * The wrapper calls the wrapped action before it throws, so a cancelled action still leaves
	 * its entry in fRan.
	 */
	private AExtendedActionWrapper action(final String name, final boolean cancel)
	{
		// a wrapper around a one-way action, cancelled when asked to
		return new AExtendedActionWrapper(new AOneWayExtendedAction()
		{
			protected void doTriggerAction(ActionEvent actionEvent)
			{
				fRan.add(name + ":" + actionEvent.getActionCommand());
			}
		})
		{
			protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
			{
				getWrappedExtendedAction().IExtendedAction_triggerAction(actionEvent);
				if (cancel)
					throw new ExtendedActionException();
			}
		};
	}

	private void trigger(IExtendedAction first, IExtendedAction second)
	{
		LinkedExtendedActionBroker broker = new LinkedExtendedActionBroker();
		ExtendedActionMonitor monitor = new ExtendedActionMonitor();
		// The second action is linked before the first, yet the expected order is one then two, so
		// the run order follows the slot and not the order of the calls.
		broker.setLinkedAction2(second, monitor, new ActionEvent(this, 0, "b"));
		broker.setLinkedAction1(first, monitor, new ActionEvent(this, 0, "a"));
		broker.triggerLinkedActions();
	}

	@Test
	public void runsBothInOrderUnlessTheFirstIsCancelled()
	{
		trigger(action("one", false), action("two", false));
		assertEquals(List.of("one:a", "two:b"), fRan);

		// fRan outlives each trigger call, so it is emptied before the second case.
		fRan.clear();
		trigger(action("one", true), action("two", false));
		// Only "one:a" is expected: the first action recorded its run before throwing, and the
		// second never ran.
		assertEquals(List.of("one:a"), fRan);
	}
}
