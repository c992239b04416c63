/*
 * Opens the client connection to the handshake queue manager through Reflection, using host, port,
 * channel, SSL cipher and character set read once from TraceProperties when the class loads.
 * getQueueManager fills a property table and tries the configured channel. If that gives null or
 * throws, it retries once with the SYSTEM.DEF.SVRCONN channel, and a success on that retry
 * rewrites chlName so later calls start with it. A text describing the connection settings is
 * built on the first call and reused in the log lines of later calls. setIModuleFeedbackChannel
 * must run before getQueueManager, because each path through it logs via logger.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Hashtable;

public final class HandshakeConnector implements HandshakeConstants {
  private static IModuleFeedbackChannel logger = null;

  private static String hostName = TraceProperties.HANDSHAKE_QM_HOST_VALUE;
  private static String chlName = TraceProperties.HANDSHAKE_QM_CHANNEL_VALUE;
  private static Integer port = TraceProperties.HANDSHAKE_QM_PORT_VALUE;

  private static String ssl = TraceProperties.HANDSHAKE_QM_SSL_VALUE;
  private static String cipher = TraceProperties.HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE;
  private static Integer characterSet = TraceProperties.HANDSHAKE_QM_CHARACTER_SET_VALUE;

  /**
   * sb holds the host, port, cipher and character set text for log lines. The channel is left out
   * because chlName can change, so it is appended separately at each log call.
   */
  private static StringBuffer sb = new StringBuffer();
  private static boolean sb_done = false;

  public static void setIModuleFeedbackChannel(IModuleFeedbackChannel feedback) {
    // Only the first non-null feedback channel is kept; later calls are ignored.
    if (logger == null)
      logger = feedback;
  }

  /*************** here goes the functions related to handshake queue manager establishment ********/
  public static synchronized Object getQueueManager() {
    Object handshakeQM = null;

    // set the mqProps
    Hashtable mqProps = new Hashtable();
    mqProps.put("hostname", hostName);
    mqProps.put("port", port);
    mqProps.put("channel", chlName);
    mqProps.put("transport", "MQSeries Client");

    // The text is rebuilt only until sb_done is set at the end of the first call, so the SSL and
    // CCSID parts are appended at most once.
    if (!sb_done) {
      sb = new StringBuffer();
      sb.append(" hostName: ").append(hostName).append(" port: ").append(port);
    }

    // SSL is used only when ssl equals the enable constant. The key path is loaded before the
    // cipher suite goes into the table.
    if (TraceConstants.VALUE_HANDSHAKE_QM_SSL_ENABLE.equals(ssl)) {
      HandshakeSSL.loadSSLKeyPath();
      mqProps.put("SSL Cipher Suite", cipher);
      if (!sb_done)
        sb.append(" cipher: ").append(TraceProperties.handshake_qm_channel_cipherspec_prop_value);
    }
    // A value of -1 means no character set is configured, so CCSID is left out of the table.
    if (-1 != characterSet.intValue()) {
      mqProps.put("CCSID", characterSet);
      if (!sb_done)
        sb.append(" characterSet: ").append(characterSet);
    }

    if (!sb_done)
      sb_done = true;

    try {
      // This is the first attempt, with the configured channel. Both a null result and an
      // exception lead to the fallback below.
      handshakeQM = Reflection.createMQQueueManager("", mqProps);
      if (handshakeQM != null) {
        logger.info(handshakeModule,
            "Successful connection to queue manager for handshake using " + sb.toString() + " channel: "
                + chlName);
        return handshakeQM;
      } else
        logger.debug(handshakeModule,
            "Not able to create queue manager connection for handshake using " + sb.toString() + " channel: "
                + chlName + ". Will try with another channel.");
    } catch (Exception me) {
      logger
          .debug(handshakeModule, "Not able to create queue manager connection for handshake using "
              + sb.toString() + " channel: " + chlName + ". Will try with " + "SYSTEM.DEF.SVRCONN"
              + " channel. ");
      logger.debug(me);
    }

    if (handshakeQM == null) {
      // if SYSTEM.DEF.SVRCONN is not the default one, let's try with SYSTEM.DEF.SVRCONN
      // will change the channel in mqProps to be SYSTEM.DEF.SVRCONN
      mqProps.put("channel", "SYSTEM.DEF.SVRCONN");
      try {
        handshakeQM = Reflection.createMQQueueManager("", mqProps);
        if (handshakeQM == null) {
          logger.debug(handshakeModule,
              "Not able to create queue manager connection for handshake using " + sb.toString()
                  + " using different default channel: " + "SYSTEM.DEF.SVRCONN"
                  + ". Verify the handshake properties in MQMonitor.properties. "
                  + "Connection is important for MQ transaction trace to start");
          return null;
        } else {
          // The new channel is remembered in the static field, so the next getQueueManager call
          // tries SYSTEM.DEF.SVRCONN first.
          chlName = "SYSTEM.DEF.SVRCONN";
          logger.info(handshakeModule,
              "Successful connection to queue manager for handshake using " + sb.toString() + " channel: "
                  + chlName);
          return handshakeQM;
        }
      } catch (Exception me) {
        logger.debug(handshakeModule,
            "Not able to create queue manager connection for handshake using different channel "
                + sb.toString() + " channel: " + "SYSTEM.DEF.SVRCONN"
                + ". Verify the handshake properties in MQMonitor.properties. "
                + "Connection is important for MQ transaction trace to start. ");
        logger.debug(me);
      }
    }
    // Reached only when the fallback attempt threw.
    return null;
  }
}
