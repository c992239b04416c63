/*
 * Serves lookups and on-demand creation of tracked references, and runs the periodic pass that the
 * controller schedules on the heartbeat.
 */
package com.dorratra.introscope.agent.leakhunter;

/**
 * Holds the tracked reference of every tracked object, keyed weakly by the object, and checks them
 * all on each pass. References whose object is gone are dropped and torn down.
 */
public class PotentialLeakTracker
{
	private final PotentialLeakHashMap fReferences = new PotentialLeakHashMap();

	public ITrackedLeakReference findLeakReference(Object trackedObject)
	{
		// Null when the object is not tracked.
		return fReferences.get(trackedObject);
	}

	/**
	 * Returns the object's reference, made by the creator if there is none yet; null when the
	 * creator does not track the object or the tracker no longer takes new references.
	 */
	public ITrackedLeakReference createIfNecessary(Object trackedObject, ITrackedLeakReferenceCreator creator)
	{
		ITrackedLeakReference reference = fReferences.get(trackedObject);
		if (reference == null)
		{
			// The creator decides whether the object is tracked; when it returns null, nothing is
			// stored.
			reference = creator.createReference(trackedObject);
			if (reference != null)
			{
				// another thread may have put one first; put then returns that one
				reference = fReferences.put(trackedObject, reference);
			}
		}
		return reference;
	}

	public void checkForLeaks(long nowInMillis)
	{
		// The pass works on a snapshot, so references added or removed while it runs do not
		// disturb the loop. A reference added mid-pass is first checked on the next pass.
		ITrackedLeakReference[] references = fReferences.snapshot();
		for (int i = 0; i < references.length; ++i)
		{
			ITrackedLeakReference reference = references[i];
			if (reference.ITrackedLeakReference_isValidReference())
			{
				reference.ITrackedLeakReference_checkForLeak(nowInMillis);
			}
			else
			{
				fReferences.remove(reference);
				reference.ITrackedLeakReference_tearDown();
			}
		}
	}
}
