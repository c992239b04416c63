/*
 * Declares the callbacks a feature gets from its blame stack: boundaries named by probe spec, a
 * notice before each push and after each pop, plus reset and tear-down.
 */
package com.dorratra.introscope.agent.blamestackfeature;

/**
 * Work done alongside a blame stack as its frames are pushed and popped.
 */
public interface IBlameStackFeature
{
	public void setFrontBoundary(String probeSpecName);

	public void setEndBoundary(String probeSpecName);

	/**
	 * parent is null when the push is onto an empty stack.
	 */
	public void onBeforePush(BlameStackFeatureStackEntry parent);

	/**
	 * @param entry the frame just popped
	 * @param top the frame now on top, or null
	 */
	public void onAfterPop(BlameStackFeatureStackEntry entry, BlameStackFeatureStackEntry top);

	public void reset();

	public void tearDown();
}
