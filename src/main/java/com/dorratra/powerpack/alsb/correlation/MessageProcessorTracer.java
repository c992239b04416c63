/*
 * Carries the correlation id between message-processing stages by storing it in the message
 * context variable "CorIDForSOAPInvocation" and reading it back from there. The probed method name
 * decides where the context comes from and which way the id moves. doDispatch, and any name
 * containing "init", write the current id. Every other probed method reads the stored id and
 * builds a CorrelationId from it. Each checked exception from the reflective calls is passed to
 * ALSBUtils.handleError.
 */
package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.alsb.ALSBMethods;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class MessageProcessorTracer extends AWSTracer {

	
	/**
	 * Instance field overwritten on each read that finds a stored id, so it holds the
	 * CorrelationId from the latest such call through this tracer instance.
	 */
	private CorrelationId correlationIdTmp;

	public MessageProcessorTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int paramInt, InvocationData paramInvocationData) {
	}

	public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData) {
		
		try {
			ProbeIdentification probIdentification = paramInvocationData.getProbeInformation().getProbeIdentification();
			ALSBUtils.getLogger().debug(probIdentification.getProbeClassName() + ":" + probIdentification.getProbeMethodName() +" ThreadId:"+Thread.currentThread().getId());
			Object objRouterContext = null;
			Object objMessageContext = null;

			// The non-short-circuit | runs both comparisons, but the result is the same as with
			// ||. Both methods receive the context as parameter 1.
			if(probIdentification.getProbeMethodName().equalsIgnoreCase("addResponse") | probIdentification.getProbeMethodName().equalsIgnoreCase("doDispatch")){
				//MessageContext arguments at index 1
				objMessageContext = paramInvocationData.getInvocationParameterAsObject(1);
            }

            else if(probIdentification.getProbeMethodName().contains("init")){
            	// A name containing "init" takes the context as parameter 2. The test is
            	// case-sensitive, unlike the equalsIgnoreCase checks above.
            	objMessageContext = paramInvocationData.getInvocationParameterAsObject(2);
            }

            else if(probIdentification.getProbeMethodName().contains("dispose")){

            	// For dispose, the traced object is itself the message context.
            	objMessageContext = paramInvocationData.getInvocationObject();
            }
            else{
                //Get the Router Context
                objRouterContext = paramInvocationData.getInvocationParameterAsObject(0);
                //Get the messageContext
                objMessageContext = ALSBMethods.getMessageContext(objRouterContext);
			}
		
			//doDispatch and init store the correlation id in the context; the other methods read it from there
			if(!(probIdentification.getProbeMethodName().equalsIgnoreCase("doDispatch")) && !(probIdentification.getProbeMethodName().contains("init"))){
                //****************** Get the correlation id from the Context *****************//
				String Corid = (String)ALSBUtils.invokeMethodOnObject(objMessageContext, "getVariableValue", ALSBMethods.onlyString_params, new Object[] {"CorIDForSOAPInvocation"});
				// When the variable is unset, nothing is built and nothing is logged.
				if(Corid!=null){
					correlationIdTmp = new CorrelationId(Corid);
					// The returned string is not used; only the side effect of computing it is.
					correlationIdTmp.getCurrentOutgoingCorrelationIdStrippedForHeader();

					if(ALSBUtils.getLogger().isDebugEnabled()) {
						ALSBUtils.getLogger().debug("MessageProcessorTracer::"+probIdentification.getProbeMethodName()+"::Outgoing CorrelationId:"+Corid);
					}
				}

			}
            else {
                //****************** Get the current correlation id *****************//
            	String objCorId = new CorrelationId().getCorrelationId();
				// Keeps only the text after the first '='. For example, "CorID=abc" gives idpos 5
				// and substring(6), which is "abc". With no '=', indexOf returns -1 and
				// substring(0) keeps the whole string.
				int idpos=objCorId.indexOf("=");

				objCorId = objCorId.substring(idpos+1);
				//****************** Set the correlation id in the Context *****************//
				ALSBUtils.invokeMethodOnObject(objMessageContext, "setVariableValue", ALSBMethods.StringObject_params, new Object[]{"CorIDForSOAPInvocation",objCorId});

				if(ALSBUtils.getLogger().isDebugEnabled()) {
					ALSBUtils.getAgentLogger().debug("MessageProcessorTracer::"+probIdentification.getProbeMethodName()+"::CorrelationId set as:"+objCorId);
				}
			}
		}
		catch (SecurityException e) {
			ALSBUtils.handleError(getAgent(), e.getMessage(), e);
		}
		catch (IllegalArgumentException e) {
			ALSBUtils.handleError(getAgent(), e.getMessage(), e);
		}
		catch (NoSuchMethodException e) {
			ALSBUtils.handleError(getAgent(), e.getMessage(), e);
		}
		catch (IllegalAccessException e) {
			ALSBUtils.handleError(getAgent(), e.getMessage(), e);
		}
		catch (InvocationTargetException e) {
			ALSBUtils.handleError(getAgent(), e.getMessage(), e);
		}
		catch (AgentNotAvailableException e) {
			ALSBUtils.handleError(getAgent(), e.getMessage(), e);
		}
	}

}
