/*
 * Marker tracer factory for NIO datagram channels that allocates a tracer only for client-side
 * connections, deciding per invocation from the channel and its remote address. It returns itself
 * as the tracer rather than creating one per invocation, and reports its fully qualified class
 * name, loaded lazily by reflection.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIODatagramAppMapMarkerTracer extends AppMapMarkerTracer {

	@SuppressWarnings("unchecked")
	@Override
	public final ITracer ITracerFactory_allocateTracer( final int pIndex, final InvocationData pData)
	{ 
		//Datagram Channel
		DatagramChannel datagramChannel = (DatagramChannel)pData.getInvocationObject();
		// getRemoteSocketAddress returns null when the datagram socket is not connected; that null
		// is passed on unchanged.
		InetSocketAddress address = (InetSocketAddress)datagramChannel.socket().getRemoteSocketAddress();
		// Returning null means no tracer for this invocation.
		if(!DatagramChannelMap.isClientConnection(datagramChannel, address)) {
			return null;
		}
		return this;
	}

	public NIODatagramAppMapMarkerTracer(){
	}

	public NIODatagramAppMapMarkerTracer(
			final IAgent pAgent, 
			AttributeListing pParameters, 
			ProbeIdentification pProbeID,
			Object pSampleObject)
	{
		super(pAgent, pParameters, pProbeID, pSampleObject);
	}
	
    public Class getPluginClass() {
    	return nioDatagramAppMapMarkerTracerClass == null ? nioDatagramAppMapMarkerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.NIODatagramAppMapMarkerTracer" ) : nioDatagramAppMapMarkerTracerClass;
    }

	public String getName() {
		 return getPluginClass().getName();
	}
	
	/**
	 * Cached by getPluginClass; this class keeps its own copy of classForName.
	 */
	static Class nioDatagramAppMapMarkerTracerClass;
	
	static Class classForName(final String pClass)
	{
	  try
	  {
	    return Class.forName( pClass );
	  }
	  catch( ClassNotFoundException e )
	  {
	    final NoClassDefFoundError ncdfe = new NoClassDefFoundError();
	    throw (NoClassDefFoundError)ncdfe.initCause( e );
	  }
	}

}
