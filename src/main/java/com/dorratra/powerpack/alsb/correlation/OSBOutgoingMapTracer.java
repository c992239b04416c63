/*
 * Supplies the node type for the map-enabling base tracer from ALSBMapNodeCache, falling back to
 * the string "6" when the cache holds no type. SoapOutTracer inserts its SOAP header only when the
 * cached type equals that same string.
 */
package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extensions.trace.MapEnablingTracer;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.alsb.ALSBMapNodeCache;
import com.dorratra.util.properties.AttributeListing;

public class OSBOutgoingMapTracer extends MapEnablingTracer {

	public OSBOutgoingMapTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public String getNodeType() {
		
		String type = ALSBMapNodeCache.getType();
		if (type != null)
		{
			return type;
		}
		else
		{
			return "6";
		}
	}
}
