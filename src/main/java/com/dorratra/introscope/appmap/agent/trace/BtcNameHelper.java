/*
 * Tracks business transaction component owners per thread on a stack and keeps one owner per
 * cross-process slot through AppMapBtcCrossProcessHelper. getInstance must run with an agent at
 * least once before getOwnerFromData, because that call loads the business definition support bean
 * and reads the old-mode flag. An owner is derived from invocation data. A matched transaction
 * yields a BizDef owner, a pending match a delayed owner, and anything else the null owner.
 * Removing an owner by name and lazy pushes throw UnsupportedOperationException.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.BizDef;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;
import java.util.Stack;

public class  BtcNameHelper extends AbstractStackBasedNameHelper {
	
    private static final BtcNameHelper kInstance;
        
    /**
     * Set once by getInstance from the agent's tracer administrator; volatile so the
     * double-checked initialization publishes it to other threads.
     */
    private volatile IBizDefSupportBean fBizDefSupport = null;
    /**
     * When true, getOwnerFromData looks up transactions even if the invocation data has no servlet
     * support.
     */
    private volatile boolean fIsOldMode = false;

    static {
    	kInstance = new BtcNameHelper();
    }
	
    private BtcNameHelper() {
		AppMapBtcCrossProcessHelper.getInstance();
	}
    
    public static BtcNameHelper getInstance(IAgent agent) { 
    	// Double-checked locking on the singleton: only the first caller that finds the bean unset
    	// loads it. The agent argument is used only on that first load.
    	if (kInstance.fBizDefSupport == null) {
    		synchronized (kInstance) {
    			if (kInstance.fBizDefSupport == null) {
        			kInstance.fBizDefSupport = (IBizDefSupportBean) agent.IAgent_getTracerAdministrator().loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory","").getTraceSupportInstance();
        			kInstance.fIsOldMode = agent.IAgent_getComponentTracer().isAgentOldMode();
    			}
			}
    	}
    	return kInstance;
    }
    
    
	/**
	 * A stack kept apart from the application helper's, so the two kinds of owner never mix on one
	 * thread.
	 */
	private static ThreadLocal fStack = new ThreadLocal(){
		protected Object initialValue() {
		    return new Stack();
		}};

	protected Stack getThreadLocalOwnerNameStack() {
    	Stack currentApplicationNameStack = (Stack) BtcNameHelper.fStack.get();
    	return currentApplicationNameStack;
    }
	
    protected void setOwnerNameInCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner) {
		// Writes only the given owner, replacing whatever the slot held; the application helper
		// writes the whole stack instead.
		AppMapBtcCrossProcessHelper.getInstance().setCalledProcessOwner(cache, owner);
	}

    protected java.util.List getOwnerNamesInCrossProcess(SharedCrossProcessData cache) {
    	return AppMapBtcCrossProcessHelper.getInstance().getCallingProcessOwners(cache);
	}
	
    public  IAppMapOwner getNullOwner(){
        return BizDef.getNullInstance();
    }

	protected IAppMapOwner getLastRemoteOwnerInCrossProcess(SharedCrossProcessData cache) {
		java.util.List ownerlist = AppMapBtcCrossProcessHelper.getInstance().getCallingProcessOwners(cache);
	    // A null or empty list yields plain null, not BizDef's null owner.
	    if (ownerlist != null && !ownerlist.isEmpty()) {
	        return (IAppMapOwner) ownerlist.get(ownerlist.size() - 1);
	    } 
	    return null;
	}
	
    public IAppMapOwner getOwnerFromData(String cookie, InvocationData data, boolean inDoComponent) {
		// Without invocation data, or when neither old mode nor servlet support holds, no lookup
		// happens and the null owner is returned.
		if (data != null && (fIsOldMode || data.hasServletSupport())) {
		
	    	IBizTrx trx = fBizDefSupport.getBusinessTransactionComponent(data, inDoComponent);
	    	if (trx != null) {
	    		return BizDef.getInstance(trx);
	    	}
		    // When no transaction was found, an explicit FALSE flag means identification is still
		    // pending, so a delayed owner is returned. A missing flag or TRUE falls through to the
		    // null owner.
		    Boolean matchComplete = (Boolean) data.get("introscope.agent.bizDefIdentified");
		    if (matchComplete != null && matchComplete.equals(Boolean.FALSE)) {
		    	return BizDef.getDelayedInstance();
		    }
		}
		return BizDef.getNullInstance();
	} 

	public void pushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner ownerName) {
		AppMapBtcCrossProcessHelper.getInstance().setCalledProcessOwner(cache, ownerName);
	}

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner ownerName) {
		// Clears the single slot by setting it to null, whatever owner is passed in.
		AppMapBtcCrossProcessHelper.getInstance().setCalledProcessOwner(cache, null);
	}

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, String ownerName) {
		// The slot holds one owner object, so there is no name to remove from it.
		throw new UnsupportedOperationException("Cannot remove a owner by name from a Business Transaction Component Cross Process cache slot");
	}

	public void lazyPushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback) {
		throw new UnsupportedOperationException("Cannot add lazily a owner to a Business Transaction Component Cross Process cache slot");
	}

	public boolean reset() {
		// Clears only this thread's stack and reports that a reset took place.
		this.getThreadLocalOwnerNameStack().clear();
	    return true;
	}


}
