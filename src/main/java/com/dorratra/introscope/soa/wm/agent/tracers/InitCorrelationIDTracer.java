/*
 * Touches the correlation ID at the start of a probed call and logs what the component tracer's
 * cross-process data cache then holds. It constructs a CorrelationId with no arguments and does
 * not keep it, so any effect comes from that constructor. It then reads getCorrelationID() from
 * the cache for a debug message. The finish callback does nothing, and start has no try/catch of
 * its own.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class InitCorrelationIDTracer extends ASingleInstanceTracerFactory {

    public InitCorrelationIDTracer(IAgent agent, AttributeListing attributes, ProbeIdentification id, Object obj) {
        super(agent, attributes, id, obj);     
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	//NO-OP
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    	new CorrelationId();
    	String cacheCorId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
    	WMUtils.getLogger().debug("InitCorrelationIDTracer:cacheCorId:"+cacheCorId);
    }
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
        return ReentrancyLevel.kNone;
    }
    public boolean ITracerFactory_isShutoff(){
        return false;
    }

}
