/*
 * At the end of a traced call that returns transport headers, inserts the current outgoing
 * correlation id under CorID when the thread's AlsbCorIDChecker flag marks the call as outbound.
 * For invocation objects whose class name contains "http", insertion also requires HTTP insertion
 * to be enabled. After any outbound call, the flag is removed and the correlation count is
 * decremented, whether or not a header was written. Errors go to ALSBUtils.handleError.
 */
package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.alsb.ALSBMethods;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

public class InboundTransportMessageContextTracer extends AWSTracer {

	private static final String KcoridTag="CorID";

	public InboundTransportMessageContextTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int paramInt,
			InvocationData paramInvocationData) {
		try { 
		Boolean isoutbound = AlsbCorIDChecker.isOutBound();
		// The null check guards the unboxing. With the default false, or after the flag was
		// removed, nothing here runs.
		if(isoutbound!=null&&isoutbound)
			{	
				Object objGetHeaders =  paramInvocationData.getInvocationReturnValueAsObject();
				if( objGetHeaders != null)
				{
					boolean is_http =false;
					// The match is case-sensitive, so only class names containing lowercase "http"
					// take the HTTP setting.
					is_http = paramInvocationData.getInvocationObject().getClass().getName().contains("http");
					boolean insert_header=true;
					if(is_http)
						insert_header= ALSBUtils.correlationHTTPInsertionEnabled();
					if(insert_header)
					{
						//Its a business service..Put the corId in the headers
						String objCorId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();		
						
						ALSBMethods.setTransportHeader(objGetHeaders, KcoridTag, objCorId);
                    	ALSBUtils.getLogger().debug("InboundTransportMessageContextTracer:CorrelationId set successfully with value:"+objCorId);
					}
				}
				// Removing the flag makes the next read on this thread return false until
				// AlsbCorrelationTracer sets it again.
				AlsbCorIDChecker.removeOutBound();
				new CorrelationId().decrementCorrelationCount();
			}
		}	
		catch(Exception e) 
		{
			ALSBUtils.handleError(getAgent(), e.getMessage(), e);	
		}
		
	}

	public void ITracer_startTrace(int paramInt,
			InvocationData paramInvocationData) {
		
		
	}

}
