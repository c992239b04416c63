/*
 * Marker tracer factory for NIO socket channels that returns itself as the tracer only when
 * SocketChannelMap reports the invoked object as a client connection, and null otherwise so the
 * invocation goes untraced.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

public class NIOSocketAppMapMarkerTracer extends AppMapMarkerTracer {

	@SuppressWarnings("unchecked")
	@Override
	public final ITracer ITracerFactory_allocateTracer( final int pIndex, final InvocationData pData)
	{ 
		// The invocation object is passed as is, without a cast to a channel type.
		if(!SocketChannelMap.isClientConnection(pData.getInvocationObject())) {
			return null;
		}
		return this;
	}

	public NIOSocketAppMapMarkerTracer(){
	}

	public NIOSocketAppMapMarkerTracer(
			final IAgent pAgent, 
			AttributeListing pParameters, 
			ProbeIdentification pProbeID,
			Object pSampleObject)
	{
		super(pAgent, pParameters, pProbeID, pSampleObject);
	}
	
    /**
     * Loads the class by its fully qualified name on the first call and caches it; getName reports
     * that name.
     */
    public Class getPluginClass() {
    	return nioSocketAppMapMarkerTracerClass == null ? nioSocketAppMapMarkerTracerClass = classForName( "com.dorratra.introscope.appmap.agent.trace.hc2.NIOSocketAppMapMarkerTracer" ) : nioSocketAppMapMarkerTracerClass;
    }

	public String getName() {
		 return getPluginClass().getName();
	}
	
	static Class nioSocketAppMapMarkerTracerClass;
	
	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError with the original as cause.
	 */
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
