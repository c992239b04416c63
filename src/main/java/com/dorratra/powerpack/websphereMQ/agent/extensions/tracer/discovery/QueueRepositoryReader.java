/*
 * Turns the QueueVO entries held by QueueRepository and QueueManagerRepository into QueuePacket
 * keys in one shared map. getQueuePackets drains both lists on each call and returns the live map,
 * not a copy. Callers such as MQDiscoveryDataWriter then change entry times or remove entries in
 * place.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueManagerRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * The class <code>QueueRepositoryReader</code> creates <code>Queue packet</code> from
 * the MQ nameformatter repositories such as: <code>QueueManagerRepository</code>
 * and <code>QueueRepository</code>.
 * </p>
 *
 */
public final class QueueRepositoryReader {
	private static List queuePacketsList = new ArrayList();
	/**
	 * The value is the time the packet was last sent; 0 marks a packet not yet sent.
	 */
	private static Map<QueuePacket, Long> queuePackets = new ConcurrentHashMap<QueuePacket, Long>();
	/**
	 * Stays 0 in this class, so every new packet enters the map as not yet sent.
	 */
	private static long timestamp = 0L;

	private QueueRepositoryReader() {
	}

	/**
	 * Synchronized so that two callers never drain the lists or add to the map at the same time.
	 */
	public static synchronized Map getQueuePackets() {
		// get data from queue and queuemanager lists
		getQueueVO(QueueRepository.getQueuevosList());
		getQueueVO(QueueManagerRepository.getQueuevosList());
		return queuePackets;
	}

	private static void getQueueVO() {
		// Holds the list's own monitor and removes entries through the iterator while it walks
		// them.
		synchronized (QueueRepository.getQueuevosList()) {
			Iterator queueVOIterator = QueueRepository.getQueuevosList().iterator();
			while (queueVOIterator.hasNext()) {
				QueueVO queueVO = (QueueVO) queueVOIterator.next();
				queueVOIterator.remove();
				if (queueVO != null) {
					createQueuePacket(queueVO);
				}
			}
		}
	}

	private static void getQueueVO(List queueVOs) {
		Iterator queueVOIterator = queueVOs.iterator();
		while (queueVOIterator.hasNext()) {
			QueueVO queueVO = (QueueVO) queueVOIterator.next();
			// Each entry is taken off the list so it is turned into a packet only once; null
			// entries are removed and then skipped.
			queueVOs.remove(queueVO);
			if (queueVO != null) {
				createQueuePacket(queueVO);
			}
		}
	}

	private static void createQueuePacket(QueueVO queueVO) {
		QueuePacket queuePacket = null;
		String hostName = queueVO.getHostName();
		int port = queueVO.getPort();
		String channelName = queueVO.getChannelName();
		String queueManagerName = queueVO.getQmName();
		int ccsid = queueVO.getCCSID();
		int queueType = queueVO.getQueueType();
		boolean qmgrAvailable = false;
		// A VO without a host name or queue manager name produces no packet, and the later steps
		// all check for null.
		if ((null != hostName) && (null != queueManagerName)) {
			queuePacket = new QueuePacket(hostName, port, channelName, queueManagerName, queueVO.getQueueName());
		}
		// A value of -1 marks a CCSID or queue type as not set, so the packet keeps its own value.
		if (ccsid != -1 && null != queuePacket) {
			queuePacket.setCcsid(ccsid);
		}
		if (queueType != -1 && null != queuePacket) {
			queuePacket.setQueueType(queueType);
		}
		if (((null != queuePacket) && !(queuePackets.containsKey(queuePacket)))) {
			// For queue type 1, a packet is dropped when any key already has the same host, queue
			// manager name and port. For example, host h1, manager QM1 and port 1414 are skipped
			// if h1/QM1/1414 is already in the map.
			if (queueType == 1) {
				for (Iterator keyIterator = queuePackets.keySet().iterator(); keyIterator.hasNext();) {
					QueuePacket packet = (QueuePacket) keyIterator.next();
					if (packet.getHostName().equals(hostName) && (queueManagerName.equals(packet.getQMName()))
							&& packet.getPort() == port) {
						qmgrAvailable = true;
						queuePacket = null;
						break;
					}
				}
			}
			if (!qmgrAvailable) {//put in map
				queuePackets.put(queuePacket, new Long(timestamp));
			}
		}
	}
}
