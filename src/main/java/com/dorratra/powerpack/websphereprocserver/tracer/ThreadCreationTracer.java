/*
 * On entry to the probed method, reads a message wrapper from the first argument and extracts a
 * timestamp and a piid from it. It stores the piid in the agent-wide ThreadCreationCache together
 * with the current outgoing correlation id and the outgoing caller node id and type.
 * ThreadExecutionTracer later looks these up by piid on the thread that runs the work. The piid
 * and timestamp are also attached to the component trace as extra parameters. Every failure in
 * startTrace is caught and logged through the agent's module feedback, and finishTrace does
 * nothing.
 */
package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereprocserver.NavigationWorkerUtil;
import com.dorratra.powerpack.websphereprocserver.ThreadCreationCache;
import com.dorratra.util.properties.AttributeListing;

/**
 * add the timestamp and the piid
 */
public class ThreadCreationTracer extends ASingleInstanceTracerFactory {

	public ThreadCreationTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			// Argument 0 must be the message wrapper; when it is null an error is logged and
			// nothing is stored or tagged.
			Object enginemessagewrapper = data.getInvocationParameterAsObject(0);
			if(enginemessagewrapper == null) {
				this.getAgent().IAgent_getModuleFeedback().error("ThreadCreationTracer: enginemessagewrapper is null");
			} else {
				Object utcDate = NavigationWorkerUtil.analyzeTimestamp(enginemessagewrapper);
				Object piid = NavigationWorkerUtil.analyzePiid(enginemessagewrapper);
				// A null correlation id is only logged, and the null value is still handed to
				// storeID below.
				String correlationID = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				if (correlationID == null)
					this.getAgent().IAgent_getModuleFeedback().error(
							"ThreadCreationCache correlationID is null");
				// Node id and type come from the shared cross-process data cache and are stored
				// next to the correlation id, so the executing thread can put them back into that
				// cache.
				String OutgoingCallerNodeId = ComponentTracer.staticGetCrossProcessDataCache().getOutgoingCallerNodeId();
				if (OutgoingCallerNodeId == null)
					this.getAgent().IAgent_getModuleFeedback().error(
							"ThreadCreationCache OutgoingCallerNodeId is null");
				String OutgoingCallerNodeType = ComponentTracer.staticGetCrossProcessDataCache().getOutgoingCallerNodeType();
				if (OutgoingCallerNodeType == null)
					this.getAgent().IAgent_getModuleFeedback().error(
							"ThreadCreationCache OutgoingCallerNodeType is null");

				// A false return from storeID is reported as a null piid, and execution still
				// continues to the extra parameters.
				if (!ThreadCreationCache.getInstance(this.getAgent()).storeID(piid,correlationID,OutgoingCallerNodeId,OutgoingCallerNodeType)){
					this.getAgent().IAgent_getModuleFeedback().error("ThreadCreationCache: piid is null. Correlation will not take" +
							"place.");
				}
				// Piid and timestamp are added as named extra parameters on this trace's
				// component, alongside whatever else the component tracer holds.
				getComponentTracer().addExtraParameter("Piid", piid.toString());
				getComponentTracer().addExtraParameter("Timestamp", utcDate.toString());
			}


		}catch(Throwable e) {
			// Throwable is caught rather than Exception, so errors from the utility or cache calls
			// stay inside the tracer; the message is logged first, then the throwable itself.
			this.getAgent().IAgent_getModuleFeedback().error("### Something went wrong with the message fields");
			this.getAgent().IAgent_getModuleFeedback().error(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	@Override
	public void ITracer_finishTrace(int ID, InvocationData data) {

	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Returns the fixed level kNone, where the other tracers in this package compute theirs
		// with calculateReentrancyLevel.
		return ReentrancyLevel.kNone;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	@Override
	public boolean ITracerFactory_isShutoff() {
		// The tracer always reports itself as not shut off.
		return false;
	}

}
