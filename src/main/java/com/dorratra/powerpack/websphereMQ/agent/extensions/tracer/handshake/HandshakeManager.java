/*
 * Single manager that starts the handshake. The first getInstance call builds it: the constructor
 * fetches the shared HandshakeWriter and creates a new HandshakeReader for the morphed agent id.
 * getInstance then runs execute on a separate thread, so the caller does not wait. execute starts
 * both threads only when the agent id is valid. Otherwise it records a status metric and warns,
 * and it does so only when MQMonitorAgentsMonitor reports that not all MQ is monitored.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public final class HandshakeManager implements HandshakeConstants {
  private IModuleFeedbackChannel logger = null;

  private String agentName = null;
  private HandshakeReader reader = null;
  private HandshakeWriter writer = null;

  private ActivityReportMetric arMetric = null;

  private static HandshakeManager hm = null;

  private HandshakeManager() {
    this.arMetric = ActivityReportMetric.getInstance();
    this.logger = MQPPLog.getLogger();
    logger.debug(handshakeModule, "Inside HandshakeManager constructor");
    agentName = TraceProperties.HANDSHAKE_MQAGENT_ID_MORPHED_VALUE;
    writer = HandshakeWriter.getInstance(agentName, "MQAgentsHandshakeWriterThread", logger);
    reader = new HandshakeReader(agentName, "MQAgentsHandshakeReaderThread", logger);
  }

  /**
   * Synchronized so that concurrent first calls create one manager and start execute once; later
   * calls just return hm.
   */
  public static synchronized HandshakeManager getInstance() {
    if (hm == null) {
      hm = new HandshakeManager();
      Thread t = new Thread() {
        public void run() {
          hm.execute();
        }
      };
      t.start();
    }
    return hm;
  }

  private void execute() {
    // With an invalid id neither thread is started, so no handshake queue connection is made.
    if (TraceProperties.isValidMQAgentId) {
      logger.info(handshakeModule, "Agent name is : " + agentName);
      writer.start();
      reader.start();
    } else {
      if (!MQMonitorAgentsMonitor.getInstance(logger).isAllMQMonitored()) {
        arMetric.setMetric(1,
            ActivityReportMetric.VALUE_STATUS_MESSAGE_MQAGENTID_NOT_SET);
        logger
            .warn(
                handshakeModule,
                "********************************************* handshake.mqagent.id value is not provided. This is mandatory property for MQ trace "
                    + " for conditional MQ trace. Not connecting to handshake queue. "
                    + "the ALLMQMONITOR flag will remain FALSE. To use this, provide the valid value and restart this Agent. "
                    + "*********************************************");
        logger.info(handshakeModule, "The ALLMQMONITOR flag will remain FALSE.");
      }
    }
  }

  /**
   * Sleeps 6,000,000 ms, which is 100 minutes, then returns.
   */
  public static void main(String args[]) {
    try {
      Thread.sleep(6000000);
    } catch (InterruptedException ie) {
    }
  }

}
