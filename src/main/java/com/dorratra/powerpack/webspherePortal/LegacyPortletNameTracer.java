package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Adds no behavior; it passes its arguments unchanged to PortletNameTracer.
 */
public class LegacyPortletNameTracer extends PortletNameTracer
{
    /**
     * Constructor.
     * 
     * @param agent
     *            the introscope agent that is tracing
     * @param parameterList
     *            the tracer parameters list
     * @param pid
     *            the tracer's unique ID
     * @param exampleObject
     *            the traced class' instance
     */
	public LegacyPortletNameTracer(IAgent agent, AttributeListing parameterList,
            ProbeIdentification pid, Object exampleObject)
    {
        super(agent, parameterList, pid, exampleObject);
    }
}
