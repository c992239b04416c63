/*
 * On entry to the instrumented call, reads producer information from the request context argument
 * and stores the producer URL and handle together in RemotePortletInfo; finish does nothing. The
 * three protected getters each apply one WLPAbstractTracer lookup, and the URL and handle results
 * are cast to String.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class CookieManagerTracer extends WLPAbstractTracer
{
  public static final String kstTracerName = "CookieManagerTracer";
  @Override
  public String getTracerName() {
    return kstTracerName;
  }

  public CookieManagerTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeIdentification, Object extraData) throws AgentNotAvailableException
  {
    super(agent, attributes, probeIdentification, extraData);
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }
  
  protected String getProducerUrl(Object producerInfo, InvocationData invocationData)
  {
     String result = (String) getObjectResult(producerInfo, invocationData, 14); // producer URL
	  return result;
  }
  
  protected String getProducerHandle(Object producerInfo, InvocationData invocationData)
  {
	  String result = (String) getObjectResult(producerInfo, invocationData, 1); // producer handle
	  return result;
  }
  
  protected Object getProducerInfo(Object requestContext, InvocationData invocationData)
  {
	  Object result = getObjectResult(requestContext, invocationData, 11); // producer info
	  return result;
  }
  
  public void ITracer_startTrace(int traceId,final InvocationData invocationData) 
  {
    // A null request context or producer info is reported through module feedback, but the later
    // lookups and the call to setProducerInfo still run with whatever values come back.
    Object initCookieRequestContext = getParameter(invocationData, 0);
    if (initCookieRequestContext == null)
    	getModuleFeedback().error("Error: " + getTracerName() + ": requestContext is null");
    Object producerInfo = getProducerInfo(initCookieRequestContext, invocationData);
    if (producerInfo == null)
    	getModuleFeedback().error("Error: " + getTracerName() + ": producerInfo is null");
    String producerUrl = getProducerUrl(producerInfo, invocationData);
    String producerHandle = getProducerHandle(producerInfo, invocationData);
    // Both values are stored by one call, even when either is null.
    RemotePortletInfo.setProducerInfo(producerUrl, producerHandle);
  }

  public void ITracer_finishTrace(int traceId,final InvocationData invocationData) 
  {
  }
}
