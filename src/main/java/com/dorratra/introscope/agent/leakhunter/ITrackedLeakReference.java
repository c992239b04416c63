/*
 * A per-object leak record. It holds a weak reference to a tracked collection or map and collects
 * the object's creation site and the fields it is stored into. On each pass it is either checked
 * for a leak or, once its object is gone, torn down. The tracker calls isValidReference before
 * checkForLeak, and calls tearDown only after removing an invalid record.
 */
package com.dorratra.introscope.agent.leakhunter;

import java.lang.ref.WeakReference;

/**
 * One tracked collection or map, held weakly, checked for leaks on every pass.
 */
public interface ITrackedLeakReference
{
	/**
	 * A shared empty array for wherever an array of references with no entries is needed.
	 */
	public static final ITrackedLeakReference[] kZeroLengthArray = new ITrackedLeakReference[0];

	public void ITrackedLeakReference_setReference(WeakReference reference);

	public WeakReference ITrackedLeakReference_getReference();

	public void ITrackedLeakReference_noticeObjectCreation(String allocationClass, String allocationMethod,
		String allocationDescriptor);

	public void ITrackedLeakReference_noticeFieldAssignment(String fieldClass, String fieldName);

	public boolean ITrackedLeakReference_isValidReference();

	public boolean ITrackedLeakReference_isPotentialLeak();

	public void ITrackedLeakReference_checkForLeak(long nowInMillis);

	public void ITrackedLeakReference_tearDown();
}
