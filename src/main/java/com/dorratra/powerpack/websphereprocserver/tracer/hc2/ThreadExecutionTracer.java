/*
 * Frontend tracer that ties a worker thread's trace to the process instance whose message it
 * handles. On start it reads the invocation object's _msgWrapper field by reflection and derives a
 * PIID and a timestamp from it. It stores the PIID in the invocation data, adds both values as
 * extra trace parameters, and copies the caller node id and type cached for that PIID into the
 * cross-process data cache. On finish it clears the ThreadCreationCache entry for the stored PIID,
 * so the entry is only removed when start found a message wrapper.
 */
package com.dorratra.powerpack.websphereprocserver.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereprocserver.NavigationWorkerUtil;
import com.dorratra.powerpack.websphereprocserver.ThreadCreationCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

public class ThreadExecutionTracer extends FrontendTracer {
	private final static String PIID = "PIID";
	private final static String msgWrapper="_msgWrapper";
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		super.ITracer_finishTrace(tracerIndex, data);
		
		// The PIID is present only when startTrace found a non-null message wrapper, so finish
		// otherwise just ends the trace.
		if(data.get(PIID) != null) {
			ThreadCreationCache.getInstance(getAgent()).clear(data.get(PIID));
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		super.ITracer_startTrace(tracerIndex, data);

        try {
        	Field f;
			// getDeclaredField searches only the runtime class itself, not its superclasses, and a
			// missing field throws into the catch below.
			f = data.getInvocationObject().getClass().getDeclaredField(msgWrapper);
			f.setAccessible(true);
       		
			Object messageWraper= null;
			messageWraper = f.get(data.getInvocationObject());
			if(messageWraper != null) {
				Object utcDate=NavigationWorkerUtil.analyzeTimestamp(messageWraper);
				Object piid = NavigationWorkerUtil.analyzePiid(messageWraper);
				data.put(PIID, piid);
					
				getComponentTracer().addExtraParameter("Piid", piid.toString());
				getComponentTracer().addExtraParameter("Timestamp", (utcDate.toString()));
					
				// extract the correlation the ID
				String correlationIDString = ThreadCreationCache.getInstance(getAgent()).getCorrelationID(piid);
				CorrelationId correlationId = new CorrelationId(correlationIDString,true);
				
				String incomingCalledByNodeId = (String) ThreadCreationCache.getInstance(getAgent()).getOutGoingCallerNodeId(piid);
				ComponentTracer.staticGetCrossProcessDataCache().setOutgoingCallerNodeId(incomingCalledByNodeId);
				String incomingCalledByNodeType = (String) ThreadCreationCache.getInstance(getAgent()).getOutGoingCallerNodeType(piid);
				ComponentTracer.staticGetCrossProcessDataCache().setOutgoingCallerNodeType(incomingCalledByNodeType);
			}
		} catch (Throwable exception){
			getAgent().IAgent_getModuleFeedback().error("### Something went wrong with the message fields");
			getAgent().IAgent_getModuleFeedback().error(exception);
		}  

	}

	public ThreadExecutionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
}
