/*
 * Reads a correlation id from the JMS message passed as invocation parameter 0 at the start of a
 * traced call, and builds a CorrelationId when one is found. The message's
 * getStringProperty(String) is looked up through reflection and tried first with CorID, then with
 * "_wls_mimehdrCorID". There is no enable check here, and any exception only prints a stack trace.
 * Finishing a trace does nothing.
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

public class JMSTransportInboundTracer extends AWSTracer {

	private static final String KcoridTag="CorID";

	public JMSTransportInboundTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
		
	}

	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		
        
        ALSBUtils.getLogger().debug("\nSTART:JMSTransportInboundTracer.ITracer_startTrace()");
         
        try {
            Object objJmsMessage = paramInvocationData.getInvocationParameterAsObject(0);
            Method mthGetCorId = objJmsMessage.getClass().getMethod("getStringProperty", new Class[] {String.class} );
            // A message without CorID returns null here, which triggers the second lookup below.
            Object correlationString = mthGetCorId.invoke(objJmsMessage, KcoridTag);
			if(correlationString==null)
			{
				//Checking with the mime header property name
				correlationString = mthGetCorId.invoke(objJmsMessage, "_wls_mimehdrCorID");
			}
			if(correlationString==null)
			{
				ALSBUtils.getLogger().debug("AlsbJMSTransportInboundTracer.ITracer_startTrace():NO correlation id in JMS Message");
			}
			else {
				// The instance is discarded, so only the constructor's effect on the agent is
				// used.
				new CorrelationId(correlationString.toString());
			}
			ALSBUtils.getLogger().debug("Got the Correlation Id as:"+correlationString);
        }
        catch (Exception e) {
            // The exception is printed but not rethrown, so the traced receive goes on without a
            // correlation id.
            e.printStackTrace();
        }
        
        
        ALSBUtils.getLogger().debug("END:JMSTransportInboundTracer.ITracer_startTrace()");
		
	}

}
