package com.dorratra.introscope.agent.event;

/**
 * Receives the events that rewritten code reports through AgentShim.ProbeBuilderEntryPoint_noticeEvent.
 */
public interface IEventNoticer
{
	/**
	 * @param object the object the event is about; may be null
	 * @param className, methodName, methodDescriptor the method where the event happened
	 * @param eventType "ObjectCreation" or "FieldAssignment"
	 * @param extraEventInfo, extraEventInfo2 the created class and "", or the field's class and name
	 */
	public void IEventNoticer_noticeEvent(Object object, String className, String methodName, String methodDescriptor,
		String eventType, String extraEventInfo, String extraEventInfo2);
}
