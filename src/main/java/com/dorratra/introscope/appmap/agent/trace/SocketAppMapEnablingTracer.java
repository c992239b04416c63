/*
 * Allocates this AppMap-enabling tracer for socket stream calls only when the connection is
 * client-side, and returns null otherwise. The client check first uses a SocketFormatMetricsCache
 * attached to the invocation. Only when none is attached does it fall back to a StreamMap lookup
 * on the invocation object. The plugin Class is resolved by name once and cached statically.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.StreamMap;
import com.dorratra.util.properties.AttributeListing;

public class SocketAppMapEnablingTracer extends AppMapEnablingTracer {
	
	private static final String kMyName = "SocketAppMapEnablingTracer";
	public SocketAppMapEnablingTracer() {
		super();
	}
	public SocketAppMapEnablingTracer(IAgent agent,
										 AttributeListing rawProperties,
										 ProbeIdentification probeIdentification, Object tracedMethodHook) {
		super(agent, rawProperties, probeIdentification, tracedMethodHook);
	}

	public final ITracer ITracerFactory_allocateTracer(int indexIntoTracerArray, InvocationData invocation) {
		// The cast throws ClassCastException if the invocation holds a partial name of any other
		// type.
		SocketFormatMetricsCache name = (SocketFormatMetricsCache)invocation.getPartialSocketFormattedName();
		if (name != null) {
			// Once a cache is present its answer is final, and StreamMap is not consulted even
			// when the cache says false.
			boolean isClientConnection=name.isClientConnection();
			return isClientConnection ? this : null;
		}
		// no socket format cache, so ask the stream map instead.
		if (StreamMap.isClientConnection(invocation.getInvocationObject())) {
			return this;
		}
		// not a client connection
		return null;
	}
	static Class pluginClass;
	public Class getPluginClass() {
		if (pluginClass == null) {
			pluginClass = classForName("com.dorratra.introscope.appmap.agent.trace.SocketAppMapEnablingTracer");
		}
		return pluginClass;
	}
	public String getName(){
		Class pluginClass = getPluginClass();
		return pluginClass.getName();
	}
	/** Like a static Class.forName() call, but converts ClassNotFoundException
     *  to NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        Class underlyingClass = null;

        try
        {
            // Any ClassNotFoundException is rethrown below as a NoClassDefFoundError, so this
            // method never returns null.
            underlyingClass = Class.forName (className);
        }
        catch (final ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }

        return underlyingClass;
    }
}
