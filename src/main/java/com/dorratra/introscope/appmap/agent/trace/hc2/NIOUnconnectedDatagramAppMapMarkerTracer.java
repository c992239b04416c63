/*
 * Decides, for each call to an instrumented DatagramChannel method, whether this marker tracer
 * should run. It reads the channel and its InetSocketAddress parameter from the invocation data.
 * It returns itself only when DatagramChannelMap reports a client connection for that pair.
 * Otherwise it returns null, and a malformed target also triggers an assertion.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIOUnconnectedDatagramAppMapMarkerTracer extends AppMapMarkerTracer {
    /**
     * Index of the InetSocketAddress parameter of the instrumented DatagramChannel method.
     * A tracer is only allocated when the invocation object is a DatagramChannel and the
     * address parameter denotes a client connection.
     */
    private static final int addressParamIndex = 1;


    public NIOUnconnectedDatagramAppMapMarkerTracer(){}


    public NIOUnconnectedDatagramAppMapMarkerTracer(IAgent agent,
                                                    AttributeListing parameters,
                                                    ProbeIdentification probeId,
                                                    Object sampleTracedObject){
        super(agent,parameters,probeId,sampleTracedObject);
    }

    /**
     * Returns this same instance rather than a new tracer, so every matching invocation shares one
     * tracer object.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData invocationData){
        // All three checks must pass before the casts below; short-circuiting makes sure
        // parameters are available before parameter 1 is read.
        if (invocationData.getInvocationObject() instanceof DatagramChannel &&
            invocationData.hasInvocationParametersAvailable() &&
            invocationData.getInvocationParameterAsObject(addressParamIndex) instanceof  InetSocketAddress){
            DatagramChannel channel = (DatagramChannel)invocationData.getInvocationObject();
            InetSocketAddress address = (InetSocketAddress)invocationData.getInvocationParameterAsObject(addressParamIndex);
            // A well-formed channel and address that is not a client connection falls through to
            // null without asserting.
            if(DatagramChannelMap.isClientConnection(channel,address)){
                return this;              
            }
        }else{
            // Reached when the object is not a DatagramChannel, parameters are unavailable, or
            // parameter 1 is not an InetSocketAddress, including when it is null.
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
        }
        return null;
    }

    /**
     * getName builds on this, so the tracer's name is this class's fully qualified name.
     */
    public Class getPluginClass(){
        return NIOUnconnectedDatagramAppMapMarkerTracer.class;
    }
    public String getName(){
        return getPluginClass().getName();
    }
}
