/*
 * Describes one queue to a monitor agent and is serialized into an MQ message. The connection
 * fields and names are fixed at construction; CCSID, queue type and send count are set afterwards.
 * equals and hashCode leave out the send count, so a set or map of pending packets holds one entry
 * per distinct queue however often it was sent.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import java.io.Serializable;

/**
 * What discovery tells a monitor agent about one queue the application used; written into an MQ
 * message as an object, and a key of the packets waiting to be sent (equal by all fields).
 */
public class QueuePacket implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fHostName;
	private final int fPort;
	private final String fChannelName;
	private final String fQMName;
	private final String fQueueName;
	/**
	 * CCSID and queue type are mutable yet compared by equals, so set them before the packet goes
	 * into a set or map as a key.
	 */
	private int fCcsid = -1;
	private int fQueueType = -1;
	private int fSentCount;

	public QueuePacket(String hostName, int port, String channelName, String qmName, String queueName) {
		fHostName = hostName;
		fPort = port;
		fChannelName = channelName;
		fQMName = qmName;
		fQueueName = queueName;
	}

	public String getHostName() {
		return fHostName;
	}

	public int getPort() {
		return fPort;
	}

	public String getQMName() {
		return fQMName;
	}

	public void setCcsid(int ccsid) {
		fCcsid = ccsid;
	}

	public void setQueueType(int queueType) {
		fQueueType = queueType;
	}

	public int getSentCount() {
		return fSentCount;
	}

	public void setSentCount(int sentCount) {
		fSentCount = sentCount;
	}

	/**
	 * The send count is not part of a packet's identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QueuePacket))
			return false;
		QueuePacket p = (QueuePacket) o;
		return fPort == p.fPort && fCcsid == p.fCcsid && fQueueType == p.fQueueType && same(fHostName, p.fHostName)
				&& same(fChannelName, p.fChannelName) && same(fQMName, p.fQMName) && same(fQueueName, p.fQueueName);
	}

	@Override
	public int hashCode() {
		// The hash uses only port, host, queue manager and queue name, a subset of what equals
		// compares, so equal packets always hash alike. Packets differing only in channel, CCSID
		// or type share a hash.
		int h = fPort;
		h = 31 * h + (fHostName == null ? 0 : fHostName.hashCode());
		h = 31 * h + (fQMName == null ? 0 : fQMName.hashCode());
		return 31 * h + (fQueueName == null ? 0 : fQueueName.hashCode());
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return fHostName + ":" + fPort + "/" + fChannelName + "/" + fQMName + "/" + fQueueName + " ccsid=" + fCcsid + " type=" + fQueueType;
	}
}
