package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * A cache-name tracer that reads the cache name from the second invocation argument (index 1); all
 * other behavior comes from CacheNameTracer.
 */
public class DistributedMapCacheNameTracer extends CacheNameTracer
{
    /**
     * Parameter position designator for the cache name parameter (used for
     * retrieving it).
     */
    static final int kCacheNameIndex = 1;

    /**
     * Constructor.
     * 
     * @param agent
     *            the introscope agent that is tracing
     * @param parameters
     *            the tracer parameters list
     * @param piden
     *            the tracer's unique ID
     * @param exampleTracedObjectInstance
     *            the traced class' instance
     */
    public DistributedMapCacheNameTracer(final IAgent agent,
            final AttributeListing parameters, final ProbeIdentification piden,
            final Object exampleTracedObjectInstance)
    {
        super(agent, parameters, piden, exampleTracedObjectInstance, kCacheNameIndex);
    }
}
