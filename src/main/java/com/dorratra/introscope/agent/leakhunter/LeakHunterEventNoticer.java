/*
 * Handles events from instrumented code for LeakHunter. It looks up, or creates, the tracked
 * reference for the event's object, then records either where the object was created or which
 * field it was assigned to. A null object and any other event type are ignored.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.IAgent;

/**
 * The noticer the LeakHunter directives name: a new collection or map starts being tracked where
 * it is created, and each field it is stored into is added to its record. An object first seen
 * in a field store is tracked from there.
 */
public class LeakHunterEventNoticer extends ALeakHunterEventNoticer
{
	private static final String kObjectCreationEvent = "ObjectCreation";
	private static final String kFieldAssignmentEvent = "FieldAssignment";

	public LeakHunterEventNoticer(IAgent agent)
	{
		super(agent);
	}

	public void IEventNoticer_noticeEvent(Object object, String className, String methodName, String methodDescriptor,
		String eventType, String extraEventInfo, String extraEventInfo2)
	{
		if (object == null)
		{
			return;
		}

		// Once the tracking window has closed, only objects that are already tracked are updated;
		// untracked ones are dropped here.
		ITrackedLeakReference reference =
			shouldTrackNewReferences() ? findLeakReference(object) : findExistingLeakReference(object);
		if (reference == null)
		{
			return;
		}

		if (kObjectCreationEvent.equals(eventType))
		{
			// the rewritten code names its class in the internal slash form
			reference.ITrackedLeakReference_noticeObjectCreation(className.replace('/', '.'), methodName, methodDescriptor);
		}
		else if (kFieldAssignmentEvent.equals(eventType))
		{
			// For a field store, the two extra values are the field's declaring class and the
			// field's name.
			reference.ITrackedLeakReference_noticeFieldAssignment(extraEventInfo, extraEventInfo2);
		}
	}
}
