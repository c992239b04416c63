/*
 * Links one thread's blame stack to its features. The first push of a transaction asks the
 * administrator for a fresh set, and every later push and pop is passed to each feature with the
 * frames around it. Tear-down ends the features and clears the set, so the next transaction gets
 * new ones. No state here is locked.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import java.util.List;

/**
 * The blame stack of a thread as its features' factories see it: it holds the features of the
 * thread's transaction, taken from the administrator's factories at the transaction's first push,
 * tells them of each push and pop, and tears them down when the transaction ends.
 */
public final class BlameStackFeatureBlameStack
{
	private final BlameStackFeatureAdministrator fAdministrator;
	/** The features of the thread's transaction; null between transactions. */
	private List<IBlameStackFeature> fFeatures;

	public BlameStackFeatureBlameStack(BlameStackFeatureAdministrator administrator)
	{
		fAdministrator = administrator;
	}

	/**
	 * @param parent the component on top of the stack, or null
	 */
	public void beforePush(String parent)
	{
		// Features are made lazily at the first push after construction or tear-down, so a factory
		// registered in between reaches the next transaction.
		if (fFeatures == null)
			fFeatures = fAdministrator.newFeatures(this);
		// With no factories the empty list is kept, so later pushes and pops skip all work and the
		// administrator is not asked again until tear-down.
		if (fFeatures.isEmpty())
			return;
		// A push onto an empty stack hands each feature a null parent.
		BlameStackFeatureStackEntry entry = (parent == null) ? null : new BlameStackFeatureStackEntry(parent);
		for (IBlameStackFeature feature : fFeatures)
			feature.onBeforePush(entry);
	}

	/**
	 * @param component the component just popped
	 * @param top the component now on top, or null
	 */
	public void afterPop(String component, String top)
	{
		// A pop before any push of the transaction has made features does nothing.
		if (fFeatures == null || fFeatures.isEmpty())
			return;
		BlameStackFeatureStackEntry entry = new BlameStackFeatureStackEntry(component);
		BlameStackFeatureStackEntry topEntry = (top == null) ? null : new BlameStackFeatureStackEntry(top);
		for (IBlameStackFeature feature : fFeatures)
			feature.onAfterPop(entry, topEntry);
	}

	/**
	 * The thread's transaction ended.
	 */
	public void tearDown()
	{
		if (fFeatures == null)
			return;
		for (IBlameStackFeature feature : fFeatures)
			feature.tearDown();
		// Cleared so the next beforePush makes a new set of features.
		fFeatures = null;
	}
}
