package com.dorratra.powerpack.common;

import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Dummy tracer used by the thread level reentrancy delegator. Has no behavior, simply allows the enclosed executions to look
 * as though execution has not changed from this point.
 */
public final class ThreadLevelReentrancyDummy implements ITracer
{
    /**
     * Unsynchronised lazy creation, so concurrent first calls may build more than one instance.
     * The class holds no state, so callers see the same behaviour from any of them.
     */
    private static ThreadLevelReentrancyDummy singleton = null;
    public static ThreadLevelReentrancyDummy getInstance()
    {
        if( singleton == null )
            singleton = new ThreadLevelReentrancyDummy();
        return singleton;
    }
    
    /**
     * Both methods are empty, so nested calls record nothing and their time counts toward the
     * outer traced call.
     */
    public void ITracer_startTrace( int tracerIndex, InvocationData data )
    {
    }

    public void ITracer_finishTrace( int tracerIndex, InvocationData data )
    {
    }
}
