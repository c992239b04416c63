package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extensions.trace.MapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class gets the node type of the invocation.
 * If no node type is set for the invocation it returns a default node type which is Business Process(4).
 */
public class ProcessMapEnablingTracer extends MapEnablingTracer {

	public ProcessMapEnablingTracer(IAgent agent,
			AttributeListing attributelisting, ProbeIdentification probeidentification, Object obj) {
		super(agent, attributelisting, probeidentification, obj);
	} 

	/**
	 * Both null and empty node types give "4", the business process type.
	 */
	public String getNodeType(InvocationData data)
	{
		String nodeType = (String)data.get("processnodetype");
		if(nodeType !=null && !StringUtils.isEmpty(nodeType))
		{
			return nodeType;
		}
		else
		{
			return "4";
		}
	}
	
}
