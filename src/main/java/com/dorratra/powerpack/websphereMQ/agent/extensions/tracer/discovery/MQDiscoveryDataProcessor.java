package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * <p>
 * The class <code>MQDiscoveryDataProcessor</code> create a thread to process
 * MQ auto discovery: it starts the writer thread that sends queue info to the
 * auto-discovery queue when discovery is enabled.
 * </p>
 */
public final class MQDiscoveryDataProcessor implements MQDiscoveryConstants {
	private IModuleFeedbackChannel logger = null;
	private String agentName = null;
	private MQDiscoveryDataWriter writer = null;
	/**
	 * Singleton; creating it starts exactly one background thread.
	 */
	private static MQDiscoveryDataProcessor mqddp = null;

	/*
	 * Private constructor so that other objects don't create instance
	 */
	private MQDiscoveryDataProcessor() {
		logger = MQPPLog.getLogger();
		logger.debug(discoveryModule, "Inside MQDiscoveryDataProcessor constructor");

		// The writer is a singleton too, so this name is used only if no writer exists yet.
		agentName = "MQClient-0";
		writer = MQDiscoveryDataWriter.getInstance(agentName, "MQDiscoveryDataWriterThread", logger);
	}

	public static synchronized MQDiscoveryDataProcessor getInstance() {
		if (mqddp == null) {
			mqddp = new MQDiscoveryDataProcessor();

			// execute runs on its own thread so getInstance returns without waiting for the
			// discovery check.
			Runnable task = new Runnable() {
				public void run() {
					mqddp.execute();
				}
			};

			new Thread(task).start();
		}

		return mqddp;
	}

	private void execute() {
		if (TraceProperties.shouldStartDiscovery()) {
			logger.info(discoveryModule, "Agent name is : " + agentName);
			// A Thread can be started only once; one processor exists, so this runs at most once.
			writer.start();
		}
	}

	public static void main(String argvi[]) {
		try {
			// 6,000,000 ms is 100 minutes.
			Thread.sleep(6000000L);
		} catch (InterruptedException iex) {
		}
	}
}
