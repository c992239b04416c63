/*
 * Decides per invocation whether a NIO socket channel gets AppMap tracing, and lets only
 * client-side connections through, as judged by SocketChannelMap. It resolves and caches its own
 * class by name the same way as the datagram tracer. This class does not declare the OSGi plugin
 * interface itself.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

public class NIOSocketAppMapEnablingTracer extends AppMapEnablingTracer { 

	public NIOSocketAppMapEnablingTracer() {
		super();
	}
	
	/**
     * Constructor for NIOSocketAppMapEnablingTracer.
	 */
	public NIOSocketAppMapEnablingTracer(IAgent theAgent, AttributeListing theParms, ProbeIdentification theLocation, Object theTraceObject) {
		super(theAgent, theParms, theLocation, theTraceObject);
	}
	
	/** my simple class name */
	private static final String kMyName = "NIOSocketAppMapEnablingTracer";
	
	public final ITracer ITracerFactory_allocateTracer (int theProbeElementId, InvocationData theInvocationData) {
				
		// The raw invocation object goes to SocketChannelMap without a cast or an address lookup.
		if (SocketChannelMap.isClientConnection(theInvocationData.getInvocationObject())) {
			// Returns this shared instance for client connections and null otherwise, so no tracer
			// is attached to other connections.
			return this;
		}
	    
		return null;
	}


	public Class getPluginClass() {
		try {
			if (socketTracerClass == null) {
				// Loaded on the first call and cached in the static field.
				socketTracerClass = classForName(kMyClass);
			}
			return socketTracerClass;
		} catch (Throwable e) {
			// Hands any failure from class loading to the caller unchecked.
			throw rethrow(e);
		}
	}
	
	 /** throws any Throwable unchecked */
	 private static <T extends Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable thrown) throws T {
		 // Throws the given Throwable unchanged; the return type exists only so callers can write
		 // throw rethrow(e).
		 throw (T) thrown;
	 }

	/** the full name of myself */
	private static final String kMyClass = "com.dorratra.introscope.appmap.agent.trace."+kMyName;

	public String getName() {
		return this.getPluginClass().getName();
	}

	/** cached Class of this tracer */
	static Class socketTracerClass;
	 static Class classForName(java.lang.String theClassName) {
      try {
          return Class.forName(theClassName);
      }
       catch (ClassNotFoundException e) {
          // Wraps the checked exception in an unchecked error, keeping the original as its cause.
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
  }
}
