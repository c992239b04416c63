/*
 * Measures a tracked Map by its entry count for the shared leak check.
 */
package com.dorratra.introscope.agent.leakhunter;

import java.util.Map;

/**
 * A tracked Map; its size is size().
 */
public class TrackedMapReference extends ATrackedLeakReference
{
	protected int getTrackedObjectSize(Object trackedObject)
	{
		return ((Map) trackedObject).size();
	}
}
