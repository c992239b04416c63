/*
 * Registers an observer on the agent's server connection when the service starts, and uses it to
 * track how many transaction trace filters are active. startService blocks its calling thread,
 * polling every 15 seconds until the agent returns a non-null connection manager, and only then
 * attaches the observer. The observer keeps a static count that goes up on each filter add and
 * down on each remove. When the last filter is removed it calls
 * MQTransactionTracerUtil.clearAllObjects. Of the other callbacks, only a disconnect does
 * anything, and it just logs.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

public class MQAgentService implements IAgentService {
	private IAgent fAgent;
	public static final Module MQServiceModule = new Module("MQAgentService");
	public static final String MQServiceModuleName = MQServiceModule.getName();

	private IModuleFeedbackChannel fLogger;

	/**
	 * Static, so every observer instance shares one count; it is changed only inside the
	 * observer's synchronized filter methods.
	 */
	private static volatile int count = 0;
@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	@Override
	public void IAgentService_startService(IAgent agent, Map service_params)
			throws Exception {
		fAgent = agent;
		fLogger = MQPPLog.getLogger();
		fLogger.info(MQServiceModule, "MQAgentService: Trying for IAgent_getIsengardServerConnection()");
		IsengardServerConnectionManager iscmgr = null;

		// The retry loop has no limit. It ends only on a non-null manager, or when an interrupted
		// sleep throws InterruptedException out of startService.
		while (true) {
			iscmgr = agent.IAgent_getIsengardServerConnection();
			if (iscmgr != null) {
				fLogger.info("MQAgentService: Got IAgent_getIsengardServerConnection() successfully");
				break;
			}

			fLogger.debug("MQAgentService: IAgent_getIsengardServerConnection() returns null. Going to sleep for 15 sec before retrying for connection. It is important for MQAgentService to get register.");

			Thread.sleep(15000);
		}

		IServerConnectionObserver observer = new IServerConnectionObserver() {
			public void serverConnected() {
			}

			public void serverDisconnected() {
				fLogger.info("Call serverDisconnected()");
			}

			public void serverConnectionCycleFailed(int nCycles) {
			}

			public void agentControlStartReportingMetric(AgentMetric arg1) {
			}

			public void agentControlStopReportingMetric(AgentMetric arg1) {
			}

			public void agentControlSetReportingState(boolean arg1) {
			}

		// Both branches amount to an increment, since starting from 0 gives 1; two adds in a row
		// leave the count at 2.
		synchronized	public void agentControlAddTTFilter(ITransactionTraceFilter filter){
				if (count == 0){
					count = 1;
				}else{
					count++;
				}
			}

		// At 1, the last filter is going away, so shared tracer state is cleared and the count
		// drops to 0. Above 1, it decrements. At 0 it stays 0, so it never goes negative; for
		// example 2 → 1 → clear and 0 → 0.
		synchronized	public void agentControlRemoveTTFilter(ITransactionTraceFilter filter){
				if (count == 1){
					MQTransactionTracerUtil.clearAllObjects();
					count = 0;
				}else if (count !=0){
					count--;
				}

			}



		};

		// Reached only after the loop above, so iscmgr is non-null here.
		iscmgr.addConnectionObserver(observer);
	}

}
