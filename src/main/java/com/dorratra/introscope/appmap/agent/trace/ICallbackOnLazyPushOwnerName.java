/*
 * Supplies an owner name on demand for lazyPushCurrentOwnerNameForCrossProcess.
 */
package com.dorratra.introscope.appmap.agent.trace;

/**
 * Gives an owner name only when the cross-process data is about to be sent.
 */
public interface ICallbackOnLazyPushOwnerName {
	public String getOwnerName();
}
