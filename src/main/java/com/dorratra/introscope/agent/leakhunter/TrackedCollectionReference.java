/*
 * Measures a tracked Collection by its element count for the shared leak check.
 */
package com.dorratra.introscope.agent.leakhunter;

import java.util.Collection;

/**
 * A tracked Collection; its size is size().
 */
public class TrackedCollectionReference extends ATrackedLeakReference
{
	protected int getTrackedObjectSize(Object trackedObject)
	{
		return ((Collection) trackedObject).size();
	}
}
