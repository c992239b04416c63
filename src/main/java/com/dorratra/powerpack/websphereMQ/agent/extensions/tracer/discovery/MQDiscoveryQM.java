package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * <p>
 * The class <code>MQDiscoveryQM</code> create an MQDiscoveryQueue Manager to
 * send WMQ message to connected MQ Monitor Agent for auto-discovery
 * application.
 * </p>
 */
public final class MQDiscoveryQM implements MQDiscoveryConstants {
	private static IModuleFeedbackChannel logger = null;

	/*
	 * To logger set instance of logger; called by other classes using this QM
	 */
	public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback) {
		// Only the first channel is kept, and it is passed on to MQDiscoveryConnector once.
		if (logger == null) {
			logger = feedback;
			MQDiscoveryConnector.setIModuleFeedbackChannel(feedback);
		}
	}

	/**
	 * Never returns null: loops until a connection succeeds. Synchronized, so concurrent callers
	 * wait in turn.
	 */
	public static synchronized Object establishAutoDiscoveryQM() {
		Object autoDiscoverQM = null;
		long countQueueConnection = 0L;
		for (;;) {
			countQueueConnection++;
			autoDiscoverQM = MQDiscoveryConnector.getQueueManager();
			if (autoDiscoverQM != null) {
				countQueueConnection = 0L;
				return autoDiscoverQM;
			}
			try {
				/*
				 * Log the failed attempt and wait a minute before trying again
				 */
				if (countQueueConnection < 10) {// print error message for every attempt before 10th attempt
					logger.error(discoveryModule,
							"Attempt #" + countQueueConnection + ". Problem in getting connection to queue manager for handshake. "
									+ "Going to sleep for " + 60 * 1000 + " milliseconds before trying again.");
				} else if ((countQueueConnection % 60L) == 10L) {// print error message
					// for every next 60th
					// attempt
					logger.error(discoveryModule, "******************** Attempt #" + countQueueConnection
							+ ". Problem in getting connection to queue for handshake. " + "Going to sleep for " + 60 * 1000
							+ " milliseconds before trying again."
							+ " Will not print this message for every attempt. Message will be printed for every next 60th attempt ~ at 1 hour interval."
							+ "**********************");
				}
				// Any exception, interruption included, is ignored and the loop retries.
				Thread.sleep(60 * 1000);
			} catch (Exception e) {
			}
		}
	}
}
