/*
 * Keeps one shared, lazily created instance whose store maps a process id to a Boolean flag,
 * written by storeProcessType, read by isProcessBSM and dropped by clear.
 */
package com.dorratra.powerpack.websphereprocserver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakIdentityThreadLocalHashMap;

public class ProcessTypeCache {
	
	private static ProcessTypeCache instance = null;
	
	private ConcurrentWeakIdentityThreadLocalHashMap processTypeStore;
	
	private IAgent mAgent;
	
	private ProcessTypeCache() {
	
	}
	
	private ProcessTypeCache(IAgent agent) {
		
		mAgent = agent;
		
		processTypeStore = new ConcurrentWeakIdentityThreadLocalHashMap(agent.IAgent_getCommonHeartbeat(), agent.IAgent_getModuleFeedback(),false, 30000L);
		
	}
	
	/**
	 * Only the first call's agent is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public synchronized static ProcessTypeCache getInstance(IAgent agent) {
		if (instance == null) {
			instance = new ProcessTypeCache(agent);
		}
		return instance;
	}
	
	/**
	 * Returns null until getInstance has run once.
	 */
	public synchronized static ProcessTypeCache getPreInitializedInstance() {
		return instance;
	}

	public boolean storeProcessType(String pid, boolean processType) {
		
		if (pid == null){
			return false;
		}else{
			processTypeStore.put(pid, new Boolean(processType));
		}
		
		return true;
	}
	
	public Boolean isProcessBSM(String pid) {
				
		// The result is returned as a Boolean object, so a caller should check it for null before
		// unboxing.
		Boolean result = (Boolean)processTypeStore.get(pid);
		
		return result;
	}

	public void clear(Object piid) {
				
		processTypeStore.remove(piid);

	}
}
