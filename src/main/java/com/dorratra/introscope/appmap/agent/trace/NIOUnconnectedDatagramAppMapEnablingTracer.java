/*
 * Enables AppMap tracing for instrumented DatagramChannel calls that carry an InetSocketAddress as
 * their second argument. ITracerFactory_allocateTracer returns this tracer only when
 * DatagramChannelMap reports that channel and address pair as a client connection. Every other
 * case returns null, so no tracer is allocated for that call. The plugin Class is looked up by
 * name on first use and kept in a static field, and getName reports that class's name.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIOUnconnectedDatagramAppMapEnablingTracer extends AppMapEnablingTracer {
	@Override
	public void ITracer_startTrace(int indexIntoTracerArray, InvocationData invocation) {
		// Adds nothing to the inherited start behaviour; it only delegates.
		super.ITracer_startTrace(indexIntoTracerArray, invocation);
	}
	
	private static final String kMyName = "NIOUnconnectedDatagramAppMapEnablingTracer";
	// the instrumented datagram channel methods take the socket address
	// as the second parameter.
	private static final int addressParamIndex = 1;

	public NIOUnconnectedDatagramAppMapEnablingTracer() {
		super();
	}

	public NIOUnconnectedDatagramAppMapEnablingTracer(IAgent agent,
													  AttributeListing rawProperties,
													  ProbeIdentification probeIdentification, Object tracedMethodHook) {
		super(agent, rawProperties, probeIdentification, tracedMethodHook);
	}

	/**
	 * Returns itself if this tracer can operate on this socket channel (with this address).
	 */
	public final ITracer ITracerFactory_allocateTracer(int indexIntoTracerArray, InvocationData invocation) {
		Object obj = invocation.getInvocationObject();
		// The checks short-circuit, so the parameter at addressParamIndex is read only after the
		// invocation reports that parameters are available. Any mismatch raises the assertion and
		// yields null rather than a tracer.
		if (!(obj instanceof DatagramChannel)
				|| !invocation.hasInvocationParametersAvailable()
				|| !(invocation.getInvocationParameterAsObject(addressParamIndex) instanceof InetSocketAddress)) {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter "+addressParamIndex+" of type InetSocketAddress");
			return null;
		}
		DatagramChannel socketChannel = (DatagramChannel)invocation.getInvocationObject();
		InetSocketAddress address = (InetSocketAddress)invocation.getInvocationParameterAsObject(addressParamIndex);
		// Server-side or unrecognised channel and address pairs get no tracer.
		if (!DatagramChannelMap.isClientConnection(socketChannel, address)) {
			return null;
		}
		return this;
	}
	static Class pluginClass;
	public Class getPluginClass() {
		// The lookup runs lazily on first call, and the resulting Class is cached for all later
		// calls.
		if (pluginClass == null) {
			pluginClass = classForName("com.dorratra.introscope.appmap.agent.trace.NIOUnconnectedDatagramAppMapEnablingTracer");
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
  static Class classForName(String className) { 
      try { 
          return Class.forName(className); 
      } catch (final ClassNotFoundException e) { 
          // initCause keeps the original ClassNotFoundException as the cause of the error.
          throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); 
      } 
  }

}
