/*
 * When HTTP correlation reading is enabled, reads the CorID header from the request passed as
 * invocation parameter 0 at the start of a traced call and builds a CorrelationId from it if one
 * is present. The request is reached through reflection on any public getHeader(String) method, so
 * no request type is needed at compile time. Failures are logged as errors and do not reach the
 * traced code. Finishing a trace does nothing.
 */
package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class HttpTransportInboundTracer extends AWSTracer {

	private static final String KcoridTag="CorID";

	public HttpTransportInboundTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
		
	}

	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		boolean correlationenabled = ALSBUtils.correlationHTTPReadEnabled();
        if (correlationenabled) {
            ALSBUtils.getLogger().debug("\nSTART:HttpTransportInboundTracer.ITracer_startTrace()");
 
            Object correlationString = null;
            try {
                Object objRequest = paramInvocationData.getInvocationParameterAsObject(0);
                Class<?> clsRequest = objRequest.getClass();
                // Looks up getHeader on the runtime class. A request without such a method throws
                // NoSuchMethodException, which the catch below logs.
                Method mthGetHeader = clsRequest.getMethod("getHeader", new Class[] { String.class } );
                correlationString = mthGetHeader.invoke(objRequest, KcoridTag);
                if(correlationString==null)
                {
                	ALSBUtils.getLogger().debug("HttpTransportInboundTracer.ITracer_startTrace():NO correlation id in JMS Message");
                }
                else {
					// The instance is discarded, so only the constructor's effect on the agent
					// matters here.
					new CorrelationId(correlationString.toString());
                }
                ALSBUtils.getLogger().debug("corId:"+correlationString);
            }
            catch (Exception e) {
                ALSBUtils.getLogger().error(e);
            }
            
            
            ALSBUtils.getLogger().debug("END:HttpTransportServletTracer.ITracer_startTrace()");
        }
	}

}
