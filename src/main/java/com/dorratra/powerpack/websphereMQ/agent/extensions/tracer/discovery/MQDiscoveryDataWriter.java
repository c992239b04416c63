package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * The class <code>MQDiscoveryDataWriter</code> sends WMQ message to connected
 * MQ Monitor Agent for auto-discovery application.
 * </p>
 */
public final class MQDiscoveryDataWriter extends Thread implements MQDiscoveryConstants {
	private IModuleFeedbackChannel logger = null;
	private static String queuename = TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE;
	private static Integer OPEN_WRITE_OPTIONS = new Integer(0x2030);
	private String agentName = null;
	/**
	 * Static, so shared by every instance and exposed through getWriteQueue.
	 */
	private static Object writeQueue = null;
	private static MQDiscoveryDataWriter instance = null;
	private MQDiscoveryDataPacket discoveryDataPkt = null;
	private Map queuePackets = null;
	private int count = 0;

	/*
	 * Constructor; getInstance() returns the shared instance.
	 */
	public MQDiscoveryDataWriter(String agentName, String threadName, IModuleFeedbackChannel feedback) {
		super(threadName);
		logger = feedback;
		this.agentName = agentName;

		/* Need to set feedback channel static member of MQDiscoveryQM. */
		MQDiscoveryQM.setIModuleFeedbackChannel(logger);
		discoveryDataPkt = MQDiscoveryDataPacket.getInstance(agentName, logger);
	}

	/*
	 * Updates the agent name here and in the MQDiscoveryDataPacket object
	 */
	public void setAgentName(String agentName) {
		this.agentName = agentName;
		discoveryDataPkt.setAgentName(agentName);
	}

	/**
	 * Arguments given after the first call are ignored.
	 */
	public static synchronized MQDiscoveryDataWriter getInstance(String agentName, String threadName, IModuleFeedbackChannel feedback) {
		if (instance == null)
			instance = new MQDiscoveryDataWriter(agentName, threadName, feedback);

		return instance;
	}

	@Override
	public void run() {
		logger.info(discoveryModule, "Started the autodiscovery writer thread ");

		Object mqDiscoveryQM = null;

		// Will not quit until the agent stops executing
		for (;;) {
			if (mqDiscoveryQM != null) {
				try {
					logger.debug(discoveryModule, "Closing old autodiscovery queuemanager connection for writer");
					// Close errors are ignored so reconnection still proceeds.
					Reflection.closeMQQueueManager(mqDiscoveryQM);
				} catch (Exception e) {
				}
			}

			// Blocks, retrying every minute, until a connection is made.
			mqDiscoveryQM = MQDiscoveryQM.establishAutoDiscoveryQM();

			if (mqDiscoveryQM != null) {
				boolean successfulQueueConn = createQueueHandle(mqDiscoveryQM);
				if (successfulQueueConn) {
					for (;;) {
						// True even when nothing was due; only an exception while sending gives
						// false.
						boolean done = writeQueuePacketsToMQMonitorAgents();
						if (done) {
							try {
								sleep(30 * 1000); // 30 seconds
							} catch (InterruptedException iex) {
								// Shouldn't happen, though no problem because of this.
								logger.debug(discoveryModule,
										"Autodiscover writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
							}
						} else {
							// sending failed: close the queue and reconnect
							if (writeQueue != null) {
								try {
									Reflection.closeMQQueue(writeQueue);
								} catch (Exception e) {
								}
							}
							// The outer loop then reconnects at once, with no pause.
							break;
						}
					} // end of: for(;;)

				} else {
					// The queue manager stays open here; the next pass closes it after this 60
					// second wait.
					logger.error(discoveryModule, "Problem in getting queue connection for reading from autodiscover queue: "
							+ TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE + " but, queue manager connection was fine. "
							+ "Check if the queue exist in the queuemanager or queuename given in the property files is correct. "
							+ " Going to sleep for " + 60 * 1000 + " milliseconds before trying again.");

					try {
						sleep(60 * 1000);
					} catch (InterruptedException iex) {
						// Shouldn't happen, though no problem because of this.
						logger.debug(discoveryModule,
								"MQ Discovery writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
					}
				}
			}
		} // end of: for(;;)
	} // end of: run()

	private synchronized boolean createQueueHandle(Object autoDiscoveryQM) {
		/* Connects to the autodiscovery queue using queue manager. */
		try {
			writeQueue = Reflection.createMQQueuePut(autoDiscoveryQM, queuename, OPEN_WRITE_OPTIONS);
			logger.info(discoveryModule, "Successful write connection to queue: " + queuename + " for autodiscovery");

			return true;
		} catch (Exception e) {
			logger.error(discoveryModule, "Problem in creating write connection to queue: " + queuename + " for autodiscovery. "
					+ e.getMessage());
			logger.debug(discoveryModule, e.getMessage(), e);

			return false;
		}
	}

	private synchronized boolean closeQueueHandle() {
		/* Closes the autodiscovery queue's connection using queue manager. */
		try {
			try {
				Reflection.closeMQQueue(writeQueue);
			} catch (Exception e) {
			}

			logger.debug(discoveryModule, "Successful close connection to queue: " + queuename + " for autodiscovery");

			return true;
		} catch (Exception e) {
			logger.error(discoveryModule, "Problem in closing write connection of queue: " + queuename + " for autodiscovery. "
					+ e.getMessage());
			logger.debug(discoveryModule, e.getMessage(), e);

			return false;
		}
	}

	/*
	 * Writes the ready queue packets to the autodiscovery queue. Returns false
	 * when sending fails with an exception.
	 */
	private boolean writeQueuePacketsToMQMonitorAgents() {
		String mqMonitorAgentName = "MQMonitor";
		boolean msgSentFlag = true;
		int i = 0;
		// The live map shared with QueueRepositoryReader; checkPacketToSend updates and removes
		// entries in it directly, so send state persists between calls.
		queuePackets = QueueRepositoryReader.getQueuePackets();
		Iterator qPktIterator = queuePackets.keySet().iterator();

		// i counts sent packets only; skipped packets do not advance it.
		while (qPktIterator.hasNext() && i < queuePackets.size()) {
			QueuePacket queuePacket = (QueuePacket) qPktIterator.next();
			if (!checkPacketToSend(queuePacket)) {
				continue;
			}

			// Reset so the flag reflects this packet alone.
			msgSentFlag = false;

			try {
				Object message = Reflection.createMessageForMQMonitorAgent(queuePacket, agentName);

				logger.debug(discoveryModule,
						"Sending autodiscovery message to " + mqMonitorAgentName + " with its own agentname: " + agentName);

				/* Use of 'synchronized' to guard one thread from another */
				Object pmo = Reflection.getPMO();
				Reflection.setDiscoveryAccess(true);
				// Locks the shared handle so other users of getWriteQueue cannot put at the same
				// time.
				synchronized (writeQueue) {
					msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);
				}

				i++;

				// Pauses after the 10th, 20th, ... message, so 25 due packets take at least 10
				// minutes.
				if (i % 10 == 0) {
					// pause after every 10 messages
					try {
						sleep(5 * 60 * 1000); // 5 minutes
					} catch (InterruptedException iex) {
						// Shouldn't happen, though no problem because of this.
						logger.debug(discoveryModule,
								"Autodiscover writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
					}
				}
			} catch (Exception e) {
				logger.error(discoveryModule, "Problem in sending autodiscovery message to queue: " + queuename + ". ");
				logger.debug(discoveryModule, e.getMessage(), e);

				// Returning false makes run close the queue and reconnect; a false result from the
				// put itself only logs a warning.
				return false;
			}

			if (!msgSentFlag) {
				logger.warn(discoveryModule,
						"Failed to send autodiscovery message to " + mqMonitorAgentName + " with its own agentname: " + agentName);
			} else {
				logger.debug(discoveryModule,
						"After Sending autodiscovery message to " + mqMonitorAgentName + " with its own agentname: " + agentName);
			}
		}

		return true;
	}

	/*
	 * Findout Queue packet is active or not to send to AM.
	 */
	private boolean checkPacketToSend(QueuePacket qPacket) {
		long currentTimeInMillis = 0;
		long timestampQueuePacketSent = 0;
		long elapsedTime = 0;
		boolean isReady = false;

		currentTimeInMillis = System.currentTimeMillis();
		// Every key has a value, since the reader adds entries with timestamp 0.
		timestampQueuePacketSent = ((Long) queuePackets.get(qPacket)).longValue();
		elapsedTime = (currentTimeInMillis - timestampQueuePacketSent);

		if (timestampQueuePacketSent == 0) {
			queuePackets.put(qPacket, new Long(currentTimeInMillis));
			isReady = true;
		} else if (elapsedTime >= (60 * 60 * 1000)) {
			int sentCount = qPacket.getSentCount();
			if (sentCount < 10) {
				sentCount++;

				qPacket.setSentCount(sentCount);
				queuePackets.put(qPacket, new Long(currentTimeInMillis));
				isReady = true;
			} else {
				// A dropped packet is added again with timestamp 0 if the repositories report it
				// again.
				queuePackets.remove(qPacket);
			}
		} else {
			isReady = false;
		}

		return isReady;
	}

	// current write queue handle
	public static Object getWriteQueue() {
		return writeQueue;
	}
}
