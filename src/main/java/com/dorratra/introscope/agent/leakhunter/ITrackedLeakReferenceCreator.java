/*
 * Decides for each object whether to track it, and builds the record when it does.
 */
package com.dorratra.introscope.agent.leakhunter;

/**
 * Makes the tracked reference for an object, or returns null when the object is not tracked.
 */
public interface ITrackedLeakReferenceCreator
{
	public ITrackedLeakReference createReference(Object trackedObject);
}
