/*
 * On entry to the markup service handler methods, finds the remote portlet context and stores its
 * portlet handle in RemotePortletInfo; finish does nothing. Where the context comes from depends
 * on the probed method's name.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class MarkupServiceHandlerTracer extends WLPAbstractTracer
{
  public static final String kstTracerName = "MarkupServiceHandlerTracer";
  @Override
  public String getTracerName() {
    return kstTracerName;
  }

  public MarkupServiceHandlerTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeIdentification, Object extraData) throws AgentNotAvailableException
  {
    super(agent, attributes, probeIdentification, extraData);
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }
  
  private Object getPortletContext(Object control, InvocationData invocationData)
  {
	  Object result = getObjectResult(control, invocationData, 12); // portlet context
	  return result;
  }

  private String getPortletHandle(Object control, InvocationData invocationData)
  {
	  String result = (String) getObjectResult(control, invocationData, 2); // portlet handle
	  return result;
  }

  public void ITracer_startTrace(int traceId,final InvocationData invocationData) 
  {
    Object portletContext = null;
	  
	String methodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
	// For doHandleEvents the context is looked up from argument 3; for any other method argument 4
	// is used directly only when its class is PortletContextImpl, and otherwise the context is
	// looked up from argument 3.
	if ("doHandleEvents".equals(methodName))
	{
		Object handleEvents = getParameter(invocationData, 3);
		portletContext = getPortletContext(handleEvents, invocationData);
	}
	else
	{
	    portletContext = getParameter(invocationData, 4);
	    if (portletContext == null || !portletContext.getClass().getName().equals("com.bea.wsrp.bind.PortletContextImpl")) {
	    	Object markup = getParameter(invocationData, 3);
	    	portletContext = getPortletContext(markup, invocationData);
	    }	
	}

	// With no context an error is reported and RemotePortletInfo is not updated.
	if (portletContext == null)
    	getModuleFeedback().error("Error: " + getTracerName() + ": portletContext is null");
	  
	else {
		String portletHandle = getPortletHandle(portletContext, invocationData);
		RemotePortletInfo.setPortletHandle(portletHandle);
	}
  }

  public void ITracer_finishTrace(int traceId,final InvocationData invocationData) 
  {
	  
  }
}
