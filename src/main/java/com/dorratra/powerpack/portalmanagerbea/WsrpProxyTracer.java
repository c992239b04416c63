package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * WsrpProxyTracer.java
 *
 * Reset the RemotePortletInfo object on exiting the WSRP ProxyPortlet
 */
public class WsrpProxyTracer extends WLPAbstractTracer
{
  /** the name we use to register this tracer */
  public static final String kstTracerName = "WsrpProxyTracer";

  /**
   * Get the name of this tracer. 
   */
  public String getTracerName() 
  {
    // This name is used in the error messages and ControlUtils calls inherited from
    // WLPAbstractTracer.
    return kstTracerName;
  }
  
  /**
   * Constructor.
   */
  public WsrpProxyTracer (IAgent agent,
                           AttributeListing attributeListing,
                           ProbeIdentification probeIdentification,
                           Object context)
      throws AgentNotAvailableException 
  {
    // The only work this tracer does is clearing RemotePortletInfo in finishTrace, after the
    // traced call returns.
    super (agent,
           attributeListing,
           probeIdentification,
           context);
  }

  /**
   * Obtain the reentrancy level for this tracer.
   * 
   * @return ReentrancyLevel.kNone
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
  {
    // This returns the same reentrancy level as WsrpServerTracer.
    return ReentrancyLevel.kNone;
  }

  /**
   * Is this tracer turned off.
   * 
   * @return false
   */
  public boolean ITracerFactory_isShutoff() 
  {    
    // we are always turned on
    return false;
  }

  /**
   * Pre-invocation hook; nothing is done here.
   * 
   * @param traceId The trace id.
   * @param invocationData The associated invocation data object for this trace.
   */
  public void ITracer_startTrace (int traceId, InvocationData invocationData)
  {
       //nothing to do...
  }

  /**
   * Reset data in RemotePortletInfo after the invocation.
   * 
   * @param traceId The trace id.
   * @param invocationData The associated invocation data object for this trace.
   */
  public void ITracer_finishTrace (int traceId, InvocationData invocationData)
  {
    //just reset the data...
    RemotePortletInfo.clearPortletInfo();
  }

}
