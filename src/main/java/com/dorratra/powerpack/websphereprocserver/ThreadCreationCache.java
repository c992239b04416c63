/*
 * Keeps one shared, lazily created store mapping a process instance id to a correlation id, an
 * outgoing caller node id and its type; storeID writes all three together, the getters read them
 * back by position, and clear removes the entry.
 */
package com.dorratra.powerpack.websphereprocserver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakIdentityThreadLocalHashMap;

import java.util.ArrayList;
import java.util.List;

public class ThreadCreationCache {
	
	private static ThreadCreationCache instance = null;
	
	private ConcurrentWeakIdentityThreadLocalHashMap idStore;
	
	private IAgent mAgent;
	
	private ThreadCreationCache() {
	
	}
	private ThreadCreationCache(IAgent agent) {
		
		mAgent = agent;
						
		idStore = new ConcurrentWeakIdentityThreadLocalHashMap(agent.IAgent_getCommonHeartbeat(), agent.IAgent_getModuleFeedback() ,false, 30000L);
	}
	
	/**
	 * The first caller's agent builds the store; later arguments are ignored.
	 */
	public synchronized static ThreadCreationCache getInstance(IAgent agent) {
		if (instance == null) {
			instance = new ThreadCreationCache(agent);
		}
		return instance;
	}
		
	/**
	 * Stores the correlation id and outgoing caller node id and type for the given process instance.
	 * Returns false when no process instance id is given.
	 */
	public boolean storeID(Object piid, String correlationID, String outGoingCallerNodeId, String outGoingCallerNodeType) {
			
		if (piid == null || "".equals(piid)){
			return false;
		}
		
		// The list order is fixed: index 0 is the correlation id, 1 the node id and 2 the node
		// type, and the getters below depend on it.
		List idList = new ArrayList();
		
		idList.add(correlationID);
		idList.add(outGoingCallerNodeId);
		idList.add(outGoingCallerNodeType);
		
		idStore.put(piid, idList);
				
		return true;
	}

	public String getCorrelationID(Object piid) {
		
		// Precondition: storeID must have stored a list for piid, since the result of the lookup
		// is cast and indexed without a check.
		return (String)((List)idStore.get(piid)).get(0);
		
	}
	
	public String getOutGoingCallerNodeId(Object piid) {
				
		return (String)((List)idStore.get(piid)).get(1);

	}
	
	public String getOutGoingCallerNodeType(Object piid) {
		
		return (String)((List)idStore.get(piid)).get(2);
		
	}
	
	public void clear(Object piid) {
				
		idStore.remove(piid);

	}
}
