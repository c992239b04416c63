/*
 * Tracks application owners for the current thread on a per-thread stack and exchanges them with
 * the cross-process data through the AppMapApplicationCrossProcessHelper singleton. The stack is
 * handed to the superclass through getThreadLocalOwnerNameStack. The outgoing side writes either
 * this thread's whole stack or single owner names. The incoming side reads the caller's owner
 * list, whose last entry counts as the nearest remote owner. Owners are built from a cookie by
 * AppDef, and reset clears only this thread's stack.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;
import java.util.Stack;

public class ApplicationNameHelper extends AbstractStackBasedNameHelper {
	
	/**
	 * Created during class initialization, so getInstance needs no locking or null check.
	 */
	private static final ApplicationNameHelper kInstance = new ApplicationNameHelper();
	
	private ApplicationNameHelper() {
		// Obtains the cross-process helper's instance when this singleton is built, before any
		// trace uses it.
		AppMapApplicationCrossProcessHelper.getInstance();
	}
	
	/**
	 * always instantiated eagerly with the class.
	 */
    public static ApplicationNameHelper getInstance() { 
    	return kInstance;
    }

	
	
	/**
	 * Each thread gets its own empty Stack on its first get, so owners pushed on one thread never
	 * appear on another.
	 */
	private static ThreadLocal fApplicationNameStack = new ThreadLocal(){
		protected java.lang.Object initialValue() {
		    return new Stack();
		}};
	protected Stack getThreadLocalOwnerNameStack() {
    	Stack currentApplicationNameStack = (Stack) ApplicationNameHelper.fApplicationNameStack.get();
    	return currentApplicationNameStack;
    }
	


	/**
	 * store the complete owner stack of this thread in the cache.
	 */
	protected void setOwnerNameInCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner) {
		// The owner argument is ignored; the whole stack of this thread is written, so the called
		// process receives the full chain of owners.
		AppMapApplicationCrossProcessHelper.getInstance().setCalledProcessOwners(cache, getThreadLocalOwnerNameStack());
	}

	protected List getOwnerNamesInCrossProcess(SharedCrossProcessData cache) {
		return AppMapApplicationCrossProcessHelper.getInstance().getCallingProcessOwners(cache);
	}
	
	/**
	 * look through the CPCS and try to identify the name which called on the client side
	 */
	protected IAppMapOwner getLastRemoteOwnerInCrossProcess(SharedCrossProcessData cache) {
		java.util.List ownerlist = AppMapApplicationCrossProcessHelper.getInstance().getCallingProcessOwners(cache);
	    // A null or empty list means no caller information, and the result is plain null rather
	    // than the null owner, so callers must check for null.
	    if (ownerlist != null && !ownerlist.isEmpty()) {
	        return (IAppMapOwner) ownerlist.get(ownerlist.size() - 1);
	    } 
	    return null;
	}
	

    public  IAppMapOwner getNullOwner(){
        return AppDef.getNullInstance();
    }

    public IAppMapOwner getOwnerFromData(String cookie, InvocationData data, boolean inDoComponent) {
        // The cookie string itself becomes the application name; data and inDoComponent play no
        // part.
        return AppDef.getInstance(cookie);
	} 

	public void pushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner ownerName) {
		// Only the owner's name string goes into the cache, not the owner object.
		AppMapApplicationCrossProcessHelper.getInstance().setCalledProcessOwnersStringOnly(cache, ownerName.getName());
	}

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner ownerName) {
		AppMapApplicationCrossProcessHelper.getInstance().removeCalledProcessOwnersStringOnly(cache, ownerName.getName());
	}

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, String ownerName) {
		AppMapApplicationCrossProcessHelper.getInstance().removeCalledProcessOwnersStringOnly(cache, ownerName);
	}

	public void lazyPushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback) {
		AppMapApplicationCrossProcessHelper.getInstance().setCalledProcessOwnersStringOnlyIfEmpty(cache, callback);
}

	public boolean reset() {
		// Affects the calling thread only; other threads keep their stacks.
		this.getThreadLocalOwnerNameStack().clear();
	    return true;
	}

}
