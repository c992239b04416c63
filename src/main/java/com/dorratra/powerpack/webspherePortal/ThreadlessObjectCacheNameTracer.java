package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Cache name tracer that reads the cache name from the parameter
 * at index kCacheNameIndex.
 *  		                 
 * Parameters: No
*/
public class ThreadlessObjectCacheNameTracer extends CacheNameTracer {
	
	
	/**
	 * Zero-based, so the cache name is the third argument of the traced method.
	 */
	static final int kCacheNameIndex = 2;
	

	 public ThreadlessObjectCacheNameTracer(IAgent iAgent, AttributeListing attributeListing, 
				ProbeIdentification probeIdentification, Object obj) {
		 
		 super(iAgent, attributeListing, probeIdentification, obj, kCacheNameIndex);
	}
	 
}
