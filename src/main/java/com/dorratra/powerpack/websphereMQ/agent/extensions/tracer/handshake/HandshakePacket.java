/*
 * Shared single instance that builds outgoing handshake messages stamped with this agent's name.
 * It also parses incoming text from MQMonitor agents into a name and a status message, stored at
 * the indexes MQMONITOR_AGENTNAME and MQMONITOR_MESSAGE.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.StringTokenizer;

public final class HandshakePacket implements HandshakeConstants {
  private IModuleFeedbackChannel logger = null;
  private static HandshakePacket instance = null;

  private String agentName = null;

  public static int MQMONITOR_AGENTNAME = 0;
  public static int MQMONITOR_MESSAGE = 1;

  private HandshakePacket(String agentName, IModuleFeedbackChannel feedback) {
    this.agentName = agentName;
    logger = feedback;
  }

  /**
   * The arguments are used only on the first call; later calls return the existing instance
   * unchanged, so setAgentName is the way to change the name.
   */
  public static synchronized HandshakePacket getInstance(String agentName,
      IModuleFeedbackChannel feedback) {
    if (instance == null)
      instance = new HandshakePacket(agentName, feedback);
    return instance;
  }

  public void setAgentName(String agentName) {
    this.agentName = agentName;
  }

  /**
   * Returns null when Reflection throws; the exception is logged, not passed on.
   */
  public Object createMessageForMQMonitorAgent(String mqMonitorAgentName) {
    Object msg = null;
    try {
      msg = Reflection.createMessageForMQMonitorAgent(mqMonitorAgentName, agentName);
    } catch (Exception e) {
      logger.debug(e);
      logger.warn(handshakeModule, e.getMessage());
    }
    return msg;
  }

  // function that verifies the message and if matches, returns the MQMonitor agent's name and message
  public String[] extractMQMonitorInformation(String text) {
    logger.debug(handshakeModule, "Received message text: " + text);
    // Text without the marker prefix gives null, which callers treat as a foreign message.
    boolean messageFromMQMonitorAgentFlag = text
        .startsWith("MQMONITOR_AGENT_START_STRING");
    if (messageFromMQMonitorAgentFlag) {
      String s[] = new String[2];

      // The delimiter string is a set of characters, so each '-' and '|' splits the text. For
      // example, "MQMONITOR_AGENT_START_STRING-|-agentA-|-UP" gives three tokens and returns
      // {"agentA", "UP"}. An agent name containing '-' changes the count, and both entries stay
      // null.
      StringTokenizer st = new StringTokenizer(text,
          "-|-");
      if (st != null && st.countTokens() == 3) {
        st.nextToken();
        s[MQMONITOR_AGENTNAME] = st.nextToken();
        s[MQMONITOR_MESSAGE] = st.nextToken();
      }
      return s;
    } else
      return null;
  }

}
