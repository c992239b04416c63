/*
 * Declares how a feature is made for one thread's blame stack when that stack's transaction
 * starts.
 */
package com.dorratra.introscope.agent.blamestackfeature;

public interface IBlameStackFeatureFactory
{
	public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack);
}
