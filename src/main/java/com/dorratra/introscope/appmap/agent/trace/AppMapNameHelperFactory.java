package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

public class AppMapNameHelperFactory {

	/**  What I return if configured wrong instructions*/
	private final static IAppMapOwner kUnknowErrorInConfiguration = AppDef.getInstance("<Unknown: Error in Configuration>"); 

	/**
	 * get an appmap name helper for a explicit apptype
	 * a null appType means Application
	 */
	public static IAppMapNameHelper getNameHelper(IAgent agent, String appType) {
	    
	    // A null appType is treated like "Application", so callers that give no type get the
	    // application helper.
	    if (appType == null || "Application".equals(appType)) {
	        return  ApplicationNameHelper.getInstance();
	    } 
	    
	    if ("BusinessTransactionComponent".equals(appType)) {
	        // Only the first call that finds no business-definition support loaded uses the agent;
	        // later calls return the singleton without touching it.
	        return BtcNameHelper.getInstance(agent);
	    }
    
	    /** unknown owner type: a helper which reports the configuration error as owner */ 
		return new IAppMapNameHelper(){

			public IAppMapOwner getOwnerNameByClassloader(Class clazz) {
				return kUnknowErrorInConfiguration;
			}

			public void setCurrentOwnerNameByClassLoader(Class clazz, IAppMapOwner appName) {
			}


		    public IAppMapOwner getNullOwner(){
		        return AppDef.getNullInstance();
		    }


		    public IAppMapOwner getOwnerFromData(String cookie, InvocationData data, boolean inDoComponent) {
				return (IAppMapOwner) kUnknowErrorInConfiguration;
			}


			public IOwnerRepository getCurrentOwnerList(SharedCrossProcessData cache) {
				return AOwnerRepository.getInstance();
			}
			
			public void popCurrentOwnerName(SharedCrossProcessData cache) {
			}

			public void pushCurrentOwnerName(SharedCrossProcessData cache, IAppMapOwner owner) {
			}

			public IAppMapOwner peekCurrentOwnerName() {
				// Nothing is ever pushed here, so the current owner is always the null owner.
				return getNullOwner();
			}

			public void pushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner ownerName) {
			}
			public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner) {
			}

			public boolean reset() {
				return false;
			}

			public void lazyPushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback) {
			}

			public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, String ownerName) {
			}
	    };
	}
	
	/**
	 * a shortcut for all those which only want the current application
	 * @return the current application name in a way an individual caller can interpret
	 * when unknown will be NullInstance
	 */
	public static IAppMapOwner getCurrentApplicationOwner() {
		// Reads the application helper's stack whatever owner type is configured elsewhere.
		return ApplicationNameHelper.getInstance().protectedGetCurrentOwnerName();

	}

}
