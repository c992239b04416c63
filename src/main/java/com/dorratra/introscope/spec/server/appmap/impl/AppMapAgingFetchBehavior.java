/*
 * Registers itself with an interval heartbeat when built and, on each beat, queues one aging-fetch
 * command on the oracle's agent server connection. fPending keeps at most one command outstanding:
 * it is set only when the queue accepts the command and cleared only by reset.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * Asks the Enterprise Manager for the app-map aging time on each beat until an answer starts the
 * oracle's aging (kill); a failed answer (reset) lets the next beat ask again.
 */
public class AppMapAgingFetchBehavior implements ITimestampedRunnable {
	private final AppMapOracle fOracle;
	private final IRegisteredBehavior fBehavior;
	private boolean fPending;

	public AppMapAgingFetchBehavior(AppMapOracle oracle, IntervalHeartbeat heartbeat, long periodInMillis, String name) {
		fOracle = oracle;
		fBehavior = heartbeat.addBehavior(this, name, true, periodInMillis, false);
	}

	public synchronized void ITimestampedRunnable_execute(long nowInMillis) {
		if (fPending)
			return;
		IsengardServerConnectionManager connection = fOracle.getAgent().IAgent_getIsengardServerConnection();
		// A missing connection or a refused enqueue leaves fPending false, so the next beat tries
		// again.
		fPending = connection != null && connection.addToCommandQueue(new AgingFetchCommand(fOracle, this));
	}

	/**
	 * Only the heartbeat registration is closed; a command already queued is left as it is.
	 */
	public void kill() {
		fBehavior.close();
	}

	public synchronized void reset() {
		fPending = false;
	}
}
