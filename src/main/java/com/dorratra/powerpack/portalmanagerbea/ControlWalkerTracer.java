/*
 * Brackets a whole control walk: start clears the shared StructureInfo book and page state, and
 * finish reports the last page and book that ControlTracer stored there, unless the formatted name
 * matches an excluded URL.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class ControlWalkerTracer extends WLPAbstractTracer
{
  public static final String kstTracerName = "ControlWalkerTracer";
  @Override
  public String getTracerName() {
    return kstTracerName;
  }

  public ControlWalkerTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probeIdentification, Object extraData) throws AgentNotAvailableException
  {
    super(agent, attributes, probeIdentification, extraData);
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  public void ITracer_startTrace(int traceId,final InvocationData invocationData) 
  {
    StructureInfo.clearStructureInfo();
  }

  public void ITracer_finishTrace(int traceId,final InvocationData invocationData) 
  {
	String component = formatParameterizedName(invocationData);  
	if (ControlUtils.isUrlExcluded(invocationData, component, getTracerName()))
      return;
	//structure detection //		    
	reportPrevPage(component, invocationData);
	reportPrevBook(component, invocationData);
  }
}
