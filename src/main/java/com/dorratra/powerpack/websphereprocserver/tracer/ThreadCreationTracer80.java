/*
 * Variant of ThreadCreationTracer that overrides only startTrace. It runs the same steps as the
 * parent: timestamp and piid are taken from the message wrapper in argument 0, and the correlation
 * id and outgoing caller node id and type are stored under the piid in ThreadCreationCache. The
 * piid and timestamp are also added as extra parameters. The one difference is that a null wrapper
 * is skipped without logging an error. finishTrace, the reentrancy level and the shut-off flag are
 * inherited unchanged.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereprocserver.NavigationWorkerUtil;
import com.dorratra.powerpack.websphereprocserver.ThreadCreationCache;
import com.dorratra.util.properties.AttributeListing;

/**
 * add the timestamp and the piid; a missing message wrapper is silently skipped
 */
public class ThreadCreationTracer80 extends ThreadCreationTracer {

	public ThreadCreationTracer80(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			Object enginemessagewrapper = data.getInvocationParameterAsObject(0);
			// With a null wrapper the method returns without touching the cache or the component
			// trace and without any log entry.
			if(enginemessagewrapper != null) {
				Object utcDate = NavigationWorkerUtil.analyzeTimestamp(enginemessagewrapper);
				Object piid = NavigationWorkerUtil.analyzePiid(enginemessagewrapper);
				// Each of the three values is checked separately, so a missing one produces its
				// own error line but does not stop the store.
				String correlationID = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				if (correlationID == null)
					this.getAgent().IAgent_getModuleFeedback().error(
							"ThreadCreationCache correlationID is null");
				String OutgoingCallerNodeId = ComponentTracer.staticGetCrossProcessDataCache().getOutgoingCallerNodeId();
				if (OutgoingCallerNodeId == null)
					this.getAgent().IAgent_getModuleFeedback().error(
							"ThreadCreationCache OutgoingCallerNodeId is null");
				String OutgoingCallerNodeType = ComponentTracer.staticGetCrossProcessDataCache().getOutgoingCallerNodeType();
				if (OutgoingCallerNodeType == null)
					this.getAgent().IAgent_getModuleFeedback().error(
							"ThreadCreationCache OutgoingCallerNodeType is null");

				// A false result from the cache is logged, yet the piid and timestamp are still
				// added below.
				if (!ThreadCreationCache.getInstance(this.getAgent()).storeID(piid,correlationID,OutgoingCallerNodeId,OutgoingCallerNodeType)){
					this.getAgent().IAgent_getModuleFeedback().error("ThreadCreationCache: piid is null. Correlation will not take" +
							"place.");
				}
				getComponentTracer().addExtraParameter("Piid", piid.toString());
				getComponentTracer().addExtraParameter("Timestamp", utcDate.toString());
			}


		}catch(Throwable e) {
			// Any Throwable from the steps above ends startTrace here, after being logged twice:
			// first as a message, then as the throwable.
			this.getAgent().IAgent_getModuleFeedback().error("### Something went wrong with the message fields");
			this.getAgent().IAgent_getModuleFeedback().error(e);
		}
	}	
}
