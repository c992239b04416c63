/*
 * Adds nothing to ASingleInstanceTracerFactory but a constructor that passes the agent,
 * parameters, probe and sample traced object straight through. This gives the single-instance
 * tracers a common base type.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the TIBCO tracers that serve every call with one instance.
 */
public abstract class ATibcoSingleInstanceTracer extends ASingleInstanceTracerFactory
{
  public ATibcoSingleInstanceTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
}
