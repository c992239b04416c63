/*
 * Judges one tracked object from successive timestamped size readings, answering whether it now
 * counts as leaking.
 */
package com.dorratra.introscope.agent.leakhunter;

/**
 * Decides, from one size reading after another, whether a tracked object is leaking.
 */
interface IPotentialLeakDetector
{
	public boolean IPotentialLeakDetector_hasLeak(long nowInMillis, int size, Object trackedObject);
}
