/*
 * Interface to a stack of owners for one owner type. Owners are pushed, popped and peeked, and
 * they can be pushed for cross-process use either directly or lazily through
 * ICallbackOnLazyPushOwnerName.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

/**
 * Keeps the owners (of one owner type) of the current thread's calls and passes them to called
 * processes.
 */
public interface IAppMapNameHelper {
	/**
	 * AppMapStack stores this owner when peekCurrentOwnerName returns null.
	 */
	public IAppMapOwner getNullOwner();

	public IAppMapOwner getOwnerFromData(String cookie, InvocationData data, boolean inDoComponent);

	public IOwnerRepository getCurrentOwnerList(SharedCrossProcessData cache);

	public void pushCurrentOwnerName(SharedCrossProcessData cache, IAppMapOwner owner);

	public void popCurrentOwnerName(SharedCrossProcessData cache);

	/**
	 * AppMapStack calls this when a component is added; null means there is no current owner.
	 */
	public IAppMapOwner peekCurrentOwnerName();

	public void pushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner ownerName);

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner);

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, String ownerName);

	public void lazyPushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback);

	public boolean reset();
}
