/*
 * Tracks one monitor agent under a fixed name. Its monitored-all flag and timestamp are guarded by
 * the instance lock, so readers see values written under it. setAllQMMonitoredFlagAndTimestamp
 * changes both in one locked step and stamps the current wall-clock milliseconds; the separate
 * setters each change only one.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

/**
 * A monitor agent named in the handshake list: whether it monitors all queue managers, and when
 * that status was last set.
 */
public final class HandshakeMQMonitorAgent {
	private final String fAgentName;
	private boolean fAllQMMonitored;
	private long fTimestamp;

	public HandshakeMQMonitorAgent(String agentName) {
		fAgentName = agentName;
	}

	public String getAgentName() {
		return fAgentName;
	}

	public synchronized boolean isAllQMMonitored() {
		return fAllQMMonitored;
	}

	public synchronized void setAllQMMonitoredFlag(boolean allQMMonitored) {
		fAllQMMonitored = allQMMonitored;
	}

	public synchronized void setAllQMMonitoredFlagAndTimestamp(boolean allQMMonitored) {
		fAllQMMonitored = allQMMonitored;
		fTimestamp = System.currentTimeMillis();
	}

	public synchronized long getTimestamp() {
		return fTimestamp;
	}

	public synchronized void setTimestamp(long timestamp) {
		fTimestamp = timestamp;
	}
}
