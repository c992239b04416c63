/*
 * Decides per invocation whether a NIO datagram channel gets AppMap tracing, and lets only
 * client-side connections through. The decision uses DatagramChannelMap with the channel's remote
 * address. The tracer also serves as an OSGi class plugin. It resolves its own class from its
 * fully qualified name and caches that class in a static field.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIODatagramAppMapEnablingTracer extends AppMapEnablingTracer implements IOSGiClassPlugin {

	public NIODatagramAppMapEnablingTracer() {
		super();
	}
	
	/**
     * Constructor for NIODatagramAppMapEnablingTracer.
	 */
	public NIODatagramAppMapEnablingTracer(IAgent theAgent, AttributeListing theParms, ProbeIdentification theLocation, Object theTraceObject) {
		super(theAgent, theParms, theLocation, theTraceObject);
	}
	
	/** my simple class name */
	private static final String kMyName = "NIODatagramAppMapEnablingTracer";
	
	public final ITracer ITracerFactory_allocateTracer(int theProbeElementId, InvocationData theInvocationData) {
	    DatagramChannel o = (DatagramChannel) theInvocationData.getInvocationObject();
	    // DatagramSocket.getRemoteSocketAddress returns null for an unconnected socket, so address
	    // can be null and is passed on as is.
	    InetSocketAddress address = (InetSocketAddress) o.socket().getRemoteSocketAddress();

	    //only client connections are traced
	    if (DatagramChannelMap.isClientConnection(o, address)) {
	    	// The same tracer instance is returned for every client invocation; null means no
	    	// tracer for this invocation.
	    	return this;
	    } else {
	    	return null;
	    }
	}

	public Class getPluginClass() {
		try {
			// Loaded on the first call and kept in the static field for later calls.
			if (datagramTracerClass == null) {
				datagramTracerClass = classForName(kMyClass);
			}
			return datagramTracerClass;
		} catch (Throwable e) {
			// Passes any Throwable, such as the NoClassDefFoundError from classForName, to the
			// caller unwrapped and undeclared.
			throw rethrow(e);
		}
	}
	
	/** the full name of myself */
	private static final String kMyClass = "com.dorratra.introscope.appmap.agent.trace."+kMyName;

	public String getName() {
		// The name comes from the resolved class, so a first call also loads that class.
		return this.getPluginClass().getName();
	}

	/** cached Class of this tracer */
	static Class datagramTracerClass;
	 static Class classForName(java.lang.String theClassName) {
      try {
          return Class.forName(theClassName);
      }
      catch (ClassNotFoundException e) {
          // Turns the checked ClassNotFoundException into an unchecked error that keeps the
          // original as its cause.
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
  }
	
	 /** throws any Throwable unchecked */
	 private static <T extends Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable thrown) throws T {
		 // The cast to the erased type parameter does nothing at run time, so the Throwable leaves
		 // unchanged. The RuntimeException return type lets callers write throw rethrow(e).
		 throw (T) thrown;
	 }

}
