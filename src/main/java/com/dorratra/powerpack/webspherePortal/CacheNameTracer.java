package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.PPUtils;
import com.dorratra.powerpack.webspherePortal.utils.CacheNameCacheHashMap;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Stores a (cache object, cache name) mapping in a shared Hash Map, which maps
 * the the cache object to the name of the cache.
 */
public class CacheNameTracer extends ASingleInstanceTracerFactory {

    // hash map to track objects seen
    protected static Map hashMap;
    /**
     * Cleaner behavior for the hashMap.
     */
    protected static IRegisteredBehavior cleanerBehavior;
    /**
     * The Agent.
     */
    protected final IAgent fAgent;

    /**
     * Position of the cache name among the traced method's parameters, set by whoever builds this
     * tracer.
     */
    private int cacheNameIndex;

    /** Constructor */
    public CacheNameTracer(IAgent theAgent, AttributeListing theAttributes,
	    ProbeIdentification theIdentification, Object theSampleTraceObject,
	    int cacheNameIndex) {
	super(theAgent, theAttributes, theIdentification, theSampleTraceObject);
	fAgent = theAgent;
	hashMap = CacheNameCacheHashMap.instance();
	this.cacheNameIndex = cacheNameIndex;
        
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	// cacheName from parameter
	Object object = data.getInvocationParameterAsObject(this.cacheNameIndex);
	String cacheName;
	String origString;
	// A null parameter records nothing. A parameter that is not a String throws at the cast below.
	if (object == null)
	    return;

	origString = (String) object;

	// The name goes through PPUtils.validateForMetric before it is stored, so what is stored is
	// exactly what CacheNameInsertingTracer puts into metric paths.
	if (origString != null)
	    cacheName = PPUtils.validateForMetric(origString);
	else
	    return;

	// object to key off of in mapping
	Object tracedObject = data.getInvocationObject();

	// This is recorded at finish, and each call replaces any earlier name for the same cache
	// object.
	hashMap.put(tracedObject, cacheName);

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
	return ReentrancyLevel.kNone;
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    }

    @Override
    public final boolean ITracerFactory_isShutoff() {
	return false;
    }

}
