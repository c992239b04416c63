/*
 * Blocks until a handshake queue manager connection exists, calling
 * HandshakeConnector.getQueueManager once a minute until it returns non-null. The feedback channel
 * must be set through setIModuleFeedbackChannel first. That call also passes the channel on to
 * HandshakeConnector, and only the first channel given is kept.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public final class HandshakeQM implements HandshakeConstants {
  private static IModuleFeedbackChannel logger = null;

  public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback) {
    if (logger == null) {
      logger = feedback;
      HandshakeConnector.setIModuleFeedbackChannel(feedback);
    }
  }

  /*************** here goes the functions related to handshake queue manager establishment ********/
  public static synchronized Object establishHandshakeQM() {
    Object handhshakeQM = null;

    long countQueueConnection = 0;

    // The only exit is a successful connection, so callers wait indefinitely while the queue
    // manager is unreachable.
    while (true) {
      countQueueConnection++;
      handhshakeQM = HandshakeConnector.getQueueManager();
      if (handhshakeQM != null) {
        countQueueConnection = 0;
        return handhshakeQM;
      } else {
        try {
          // Attempts 1 to 9 each log a warning. After that, only attempts 10, 70, 130 and so on
          // warn, since count % 60 == 10; at one attempt per minute that is about hourly.
          if (countQueueConnection < 10) {
            logger.warn(handshakeModule, "Attempt #" + countQueueConnection
                + ". Problem in getting connection to queue manager for handshake;" + " host: "
                + TraceProperties.HANDSHAKE_QM_HOST_VALUE + ", port: "
                + TraceProperties.HANDSHAKE_QM_PORT_VALUE + ". Going to sleep for "
                + 60000 + " milliseconds before trying again.");
          } else if ((countQueueConnection % 60) == 10) {
            // print the message for every 60th occurrence
            logger.warn(handshakeModule, "******************** Attempt #" + countQueueConnection
                + ". Problem in getting connection to queue manager for handshake;" + " host: "
                + TraceProperties.HANDSHAKE_QM_HOST_VALUE + ", port: "
                + TraceProperties.HANDSHAKE_QM_PORT_VALUE + ". Going to sleep for "
                + 60000 + " milliseconds before trying again."
                + " Will not print this message for every attempt."
                + " Message will be printed for every next 60th attempt ~ at 1 hour interval."
                + "**********************");
          }
          // Any exception here, including an interrupted sleep, is swallowed and the loop tries
          // again.
          Thread.sleep(60000L);
        } catch (Exception ie) {
        }
      }
    }
  }
}
