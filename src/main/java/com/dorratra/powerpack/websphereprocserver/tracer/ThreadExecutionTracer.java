/*
 * Runs as a front-end tracer around work executed on a new thread and restores the context that
 * ThreadCreationTracer cached when that work was created. startTrace reads the message wrapper
 * from the traced object's _msgWrapper field and extracts the piid. It keeps the piid in the
 * InvocationData and uses it to fetch the cached correlation id and outgoing caller node id and
 * type, re-establishing them on this thread. finishTrace uses the same piid to clear the cache
 * entry, so an entry lasts from creation until the executing work finishes.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.FrontendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereprocserver.NavigationWorkerUtil;
import com.dorratra.powerpack.websphereprocserver.ThreadCreationCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;

/**
 * Associates the piid created by the PIP with the work to be done in the new thread
 */
public class ThreadExecutionTracer extends FrontendTracer {

	/**
	 * Key under which startTrace leaves the piid in the InvocationData for finishTrace to read.
	 */
	private static final String PIID = "PIID";
	/**
	 * getDeclaredField finds only fields declared by the runtime class itself, not inherited ones;
	 * on any other class the lookup throws and the error is logged.
	 */
	private static final String msgWrapper = "_msgWrapper";
	
public ThreadExecutionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

@Override
	public void ITracer_finishTrace(int id, InvocationData data) {
		// The cache entry is cleared only when startTrace got as far as storing a piid; a missing
		// wrapper or an early failure leaves nothing to clear.
		super.ITracer_finishTrace(id, data);
		if(data.get(PIID) != null) {
			ThreadCreationCache.getInstance(getAgent()).clear(data.get(PIID));
		}
	}

	@Override
	public void ITracer_startTrace(int id, InvocationData data) {	
		// The parent's start runs before the try, so the front-end trace begins even when the
		// field lookup fails.
		super.ITracer_startTrace(id, data);
		try {
			Field msgWrapperField = data.getInvocationObject().getClass().getDeclaredField(msgWrapper);
			// Allows the field to be read even when it is not public.
			msgWrapperField.setAccessible(true);
			Object messageWraper = msgWrapperField.get(data.getInvocationObject());
			if(messageWraper!=null){
				Object utcDate = NavigationWorkerUtil.analyzeTimestamp(messageWraper);
				Object piid = NavigationWorkerUtil.analyzePiid(messageWraper);
				// The piid is stored before the cache lookups, so finishTrace can still clear the
				// entry if a later step throws.
				data.put(PIID, piid);
				getComponentTracer().addExtraParameter("Piid", piid.toString());
				getComponentTracer().addExtraParameter("Timestamp", utcDate.toString());
				String correlationIDString = ThreadCreationCache.getInstance(getAgent()).getCorrelationID(piid);
				// The CorrelationId is built from the cached string with the true flag only for
				// its side effects; the instance is not kept.
				new CorrelationId(correlationIDString, true);

				String incomingCalledByNodeId = ThreadCreationCache.getInstance(getAgent()).getOutGoingCallerNodeId(piid);
				// The cached node id and type are written back into the cross-process data cache
				// for this thread's outgoing calls.
				ComponentTracer.staticGetCrossProcessDataCache().setOutgoingCallerNodeId(incomingCalledByNodeId);
				String incomingCalledByNodeType = ThreadCreationCache.getInstance(getAgent()).getOutGoingCallerNodeType(piid);
				ComponentTracer.staticGetCrossProcessDataCache().setOutgoingCallerNodeType(incomingCalledByNodeType);
			}
		}catch(Throwable e) {
			this.getAgent().IAgent_getModuleFeedback().error("### Something went wrong with the message fields");
			this.getAgent().IAgent_getModuleFeedback().error(e);
		}
	}
}
