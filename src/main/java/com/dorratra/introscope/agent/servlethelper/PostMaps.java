package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.util.adt.WeakIdentityHashMap;

/**
 * Thread local holding a weak identity map for each thread.
 */
final class PostMaps extends ThreadLocal
{

    /*
     * (non-Javadoc)
     *
     * @see java.lang.ThreadLocal#initialValue()
     */
    @Override
    public Object initialValue()
    {
        // Each thread gets its own map, created on that thread's first get().
        return new WeakIdentityHashMap();
    }
}
