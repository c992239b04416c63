/*
 * Keeps the registered feature factories and makes one feature from each for a blame stack
 * starting a transaction. The list is copy-on-write, so factories can be registered while other
 * threads iterate it in newFeatures. Each iteration sees the factories present when it began, and
 * addIfAbsent keeps any factory from being registered twice.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's one administrator of the features (IBlameStackFeature) that work alongside its blame
 * stacks: it keeps the factories registered with it, and each thread's blame stack takes a feature
 * of each for its transaction.
 */
public final class BlameStackFeatureAdministrator
{
	private final CopyOnWriteArrayList<IBlameStackFeatureFactory> fFactories = new CopyOnWriteArrayList<IBlameStackFeatureFactory>();

	/**
	 * Registers the factory, once; the transactions that start afterwards get its features.
	 */
	public void registerFeatureFactory(IBlameStackFeatureFactory factory)
	{
		fFactories.addIfAbsent(factory);
	}

	/**
	 * A feature of each registered factory for the stack.
	 */
	public List<IBlameStackFeature> newFeatures(BlameStackFeatureBlameStack stack)
	{
		// Sized from the factories seen now; the loop walks its own snapshot, so a factory
		// registered meanwhile joins only later transactions.
		List<IBlameStackFeature> features = new ArrayList<IBlameStackFeature>(fFactories.size());
		for (IBlameStackFeatureFactory factory : fFactories)
			features.add(factory.newFeature(stack));
		return features;
	}
}
