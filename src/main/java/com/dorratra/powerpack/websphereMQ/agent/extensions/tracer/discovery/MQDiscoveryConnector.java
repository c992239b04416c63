/*
 * Builds an MQ client connection for autodiscovery from the handshake settings held in static
 * fields, and hands the properties to Reflection.createMQQueueManager. When the configured channel
 * yields null or throws, one more attempt is made on SYSTEM.DEF.SVRCONN. If that works, the
 * fallback channel is kept in chlName, so later calls start with it. setIModuleFeedbackChannel
 * must run before getQueueManager, since every outcome is logged through the static logger.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Hashtable;

/**
 * <p>
 * This class represents a MQ client connection to Autodiscovery Queue manager.
 * </p>
 */
public final class MQDiscoveryConnector implements MQDiscoveryConstants {
	/**
	 * Shared by all callers; only the first call to setIModuleFeedbackChannel that finds it unset
	 * assigns it.
	 */
	private static IModuleFeedbackChannel logger = null;

	private static String hostName = TraceProperties.HANDSHAKE_QM_HOST_VALUE;
	private static String chlName = TraceProperties.HANDSHAKE_QM_CHANNEL_VALUE;
	private static Integer port = TraceProperties.HANDSHAKE_QM_PORT_VALUE;
	/**
	 * Compared with TraceConstants.VALUE_HANDSHAKE_QM_SSL_ENABLE; any other value leaves the
	 * cipher out of the connection properties.
	 */
	private static String ssl = TraceProperties.HANDSHAKE_QM_SSL_VALUE; // Is SSL enable?
	private static String cipher = TraceProperties.HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE;
	private static Integer characterSet = TraceProperties.HANDSHAKE_QM_CHARACTER_SET_VALUE;
	private static StringBuffer sb = new StringBuffer();
	/**
	 * Set after the first call so the host, port, cipher and CCSID text is built once and reused;
	 * the channel is left out of it and appended to each message separately.
	 */
	private static boolean sb_done = false;

	/*
	 * To logger set instance of logger; called by other classes using this
	 * connector
	 */
	public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback) {
		if (logger == null) {
			logger = feedback;
		}
	}

	public static synchronized Object getQueueManager() {
		Object discoveryQM = null;

		Hashtable mqProps = new Hashtable();

		mqProps.put("hostname", hostName);
		mqProps.put("port", port);
		mqProps.put("channel", chlName);
		mqProps.put("transport", "MQSeries Client");

		// connection description for log messages is built only once
		if (!sb_done) {
			sb = new StringBuffer();
			sb.append(" hostName: ").append(hostName).append(" port: ").append(port);
		}

		// The cipher goes into the properties only when SSL is switched on, and it is also listed
		// in the log description on the first call.
		if (TraceConstants.VALUE_HANDSHAKE_QM_SSL_ENABLE.equals(ssl)) {
			mqProps.put("SSL Cipher Suite", cipher);
			if (!sb_done)
				sb.append(" cipher: ").append(TraceProperties.handshake_qm_channel_cipherspec_prop_value);
		}

		// A character set of -1 means none is configured, so no CCSID property is sent.
		if (-1 != characterSet) {
			mqProps.put("CCSID", characterSet);
			if (!sb_done)
				sb.append(" characterSet: ").append(characterSet);
		}

		if (!sb_done) {
			sb_done = true;
		}

		try {
			discoveryQM = Reflection.createMQQueueManager("", mqProps);

			if (discoveryQM != null) {
				logger.debug(discoveryModule,
						"Successful connection to queue manager for discovery using " + sb.toString() + " channel: " + chlName);
				return discoveryQM;
			} else
				logger.debug(discoveryModule,
						"Not able to create queue manager connection for discovery" + " using " + sb.toString() + " channel: "
								+ chlName + ". Will try with another channel.");
		} catch (Exception e) {
			logger.debug(discoveryModule, "Not able to create queue manager connection for discovery using " + sb.toString() + " channel: "
					+ chlName + ". Will try with " + "SYSTEM.DEF.SVRCONN" + " channel. ");
			logger.debug(discoveryModule, e.getMessage(), e);
		}

		// Reached both when the first attempt returned null and when it threw.
		if (null == discoveryQM) {
			// The property table is reused, so only the channel changes while host, port, SSL and
			// CCSID stay the same.
			mqProps.put("channel", "SYSTEM.DEF.SVRCONN"); // ACCEPTABLE DEFAULT

			try {
				discoveryQM = Reflection.createMQQueueManager("", mqProps);

				if (discoveryQM == null) {
					logger.debug(discoveryModule, "Not able to create queue manager connection for discovery using " + sb.toString()
							+ " using different default channel: " + "SYSTEM.DEF.SVRCONN"
							+ ". Verify the discovery properties in MQMonitor.properties. Connection is important for MQ transaction trace to start");

					return null;
				} else {
					// Later calls try this channel first, because chlName now holds it.
					chlName = "SYSTEM.DEF.SVRCONN";
					logger.debug(discoveryModule,
							"Successful connection to queue manager for discovery using " + sb.toString() + " channel: " + chlName);
					return discoveryQM;
				}
			} catch (Exception e) {
				logger.debug(discoveryModule,
						"Not able to create queue manager connection for discovery using different channel " + sb.toString() + " channel: "
								+ "SYSTEM.DEF.SVRCONN"
								+ ". Verify the discovery properties in MQMonitor.properties. Connection is important for MQ transaction trace to start. ");

				logger.debug(discoveryModule, e.getMessage(), e);
				return null;
			}
		}

		return null;
	}
}
