package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.StringTokenizer;

/**
 * <p>
 * The class <code>MQDiscoveryDataPacket</code> creates WMQ message to send to
 * MQ Monitor Agent for auto-discovery application.
 * </p>
 */
public final class MQDiscoveryDataPacket implements MQDiscoveryConstants {
	private IModuleFeedbackChannel logger = null;
	/**
	 * Singleton: arguments given after the first getInstance are ignored; use setAgentName to
	 * change the name.
	 */
	private static MQDiscoveryDataPacket instance = null;
	private String agentName = null;

	/*
	 * Message text sent by the Autodiscovery aware Agents begins with following
	 * string.
	 */
	public static String MQDISCOVERY_AGENT_START_STRING = "MQDISCOVERY_AGENT_START_STRING";
	/* With in the message, following position var: */
	public static int MQMONITOR_AGENTNAME = 0;
	public static int MQMONITOR_HOST = 1;

	/*
	 * Private Constructor for Singleton Class.
	 */
	private MQDiscoveryDataPacket(String agentName, IModuleFeedbackChannel feedback) {
		this.agentName = agentName;
		logger = MQPPLog.getLogger();
	}

	public static synchronized MQDiscoveryDataPacket getInstance(String agentName, IModuleFeedbackChannel feedback) {
		if (instance == null) {
			instance = new MQDiscoveryDataPacket(agentName, feedback);
		}

		return instance;
	}

	/*
	 * Updates the agent name used in messages created by this object
	 */
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	/*
	 * Sets the payload object when sending the data over to connected WMQ-IA Agent
	 */
	public Object createMessageForMQMonitorAgent(QueuePacket queuePacket) {
		// Returns null when creating the message throws, so callers must check.
		Object msg = null;

		try {
			msg = Reflection.createMessageForMQMonitorAgent(queuePacket, agentName);
		} catch (Exception e) {
			logger.debug(e);
			logger.error(discoveryModule, e.getMessage());
		}

		return msg;
	}

	/*
	 * Extracts the values that follow the start string from a received
	 * autodiscovery message text; returns null for other messages.
	 */
	public String[] extractMQMonitorInformation(String text) {
		logger.debug(discoveryModule, "Received message text: " + text);
		// text must not be null.
		boolean messageFromMQMonitorAgentFlag = text.startsWith(MQDISCOVERY_AGENT_START_STRING);

		if (messageFromMQMonitorAgentFlag) {
			String[] s = new String[text.length()];

			// Each of '-' and '|' is a delimiter by itself and runs of them collapse, so "A-|-B"
			// gives "A" and "B".
			StringTokenizer st = new StringTokenizer(text, "-|-");
			@SuppressWarnings("unused")
			String rubbishString = st.nextToken(); // skipped token: the start string
			int count = 0; // index of array
			while (st != null && st.hasMoreElements()) {
				s[count++] = st.nextToken();
			}

			return s;
		} else
			return null;
	}
}
