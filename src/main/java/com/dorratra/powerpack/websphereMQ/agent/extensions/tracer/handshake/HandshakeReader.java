/*
 * Background thread that keeps reading MQMonitor agent status messages from the handshake queue
 * and hands them to MQMonitorAgentsMonitor. Each pass of run waits until MQMonitor agent names
 * exist, then blocks in HandshakeQM until a queue manager connects. It opens the queue with
 * createQueueHandle and loops on readMessage and processMessage, which parses text with the shared
 * HandshakePacket. A failure that is not recovered closes the queue; the next pass then closes the
 * queue manager, sets the ALLMQMONITOR flag to false and reconnects. The open queue is kept in a
 * static field readable through getReadQueue.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

public final class HandshakeReader extends Thread implements HandshakeConstants {
  /**
   * The field is static but assigned in every constructor, so the feedback channel of the last
   * reader constructed is used by all.
   */
  private static IModuleFeedbackChannel logger = null;

  private static String queuename = TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE;

  // open options used for reading from the handshake queue
  private static Integer OPEN_READ_OPTIONS = new Integer(8226);

  private MQMonitorAgentsMonitor mqMonitorAgents = null;
  private HandshakePacket packet = null;

  private String agentName = null;
  /**
   * Replaced each time the queue is opened and keeps its last value after being closed.
   */
  private static Object readQueue = null;

  public HandshakeReader(String agentName, String threadName, IModuleFeedbackChannel feedback) {
    super(threadName);
    logger = feedback;
    this.agentName = agentName;

    // Sets the feedback channel for HandshakeQM and HandshakeConnector before run can call
    // establishHandshakeQM.
    HandshakeQM.setIModuleFeedbackChannel(logger);
    mqMonitorAgents = MQMonitorAgentsMonitor.getInstance(logger);
    packet = HandshakePacket.getInstance(agentName, logger);
  }

  /**
   * The packet is a shared instance, so this also changes the name for every other holder of it.
   */
  public void setAgentName(String agentName) {
    this.agentName = agentName;
    packet.setAgentName(agentName);
  }

  public void run() {
    logger.info(handshakeModule, "Started the handshake reader thread ");
    Object handshakeQM = null;

    while (true) { // infinite loop, don't exit this loop any ways so that to continue hand shake if MQ or any other problem goes
      // Non-null only on passes after the first, that is, after a read failure or after the name
      // list emptied. The old connection is dropped, and the flag is cleared because agent health
      // cannot be watched without it. Close errors are ignored so the reconnect still happens.
      if (handshakeQM != null) {
        try {
          logger
              .debug(handshakeModule,
                  "Closing old handshake queuemanager connection for reader. ");
          Reflection.closeMQQueueManager(handshakeQM);
          mqMonitorAgents
              .setAllMQMonitored(
                  false,
                  ActivityReportMetric.VALUE_STATUS_MESSAGE_CONNECTION_FAILURE);
          logger
              .info(
                  handshakeModule,
                  "Setting the ALLMQMONITOR flag to False since connection is not there hence cannot monitor health of MQMonitor agents now. ");
        } catch (Exception me) {
        }
      }

      if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
        while (true) {
          try {
            synchronized (HandshakeNotifier.LOCKOBJECT) {
              // The emptiness check is repeated while holding the lock, so a notify that lands
              // between the outer check and wait is not missed. Once wait returns, the loop ends
              // without checking again.
              if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
                HandshakeNotifier.LOCKOBJECT.wait();
                logger
                    .info(handshakeModule, "MQMonitor name provided in the list. Continuing with the handshake reader process");
              }
              break;
            }
          } catch (InterruptedException ie) {
            // On interruption the wait resumes unless names have arrived in the meantime.
            if (!MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()) {
              logger
                  .info(handshakeModule, "MQMonitor name provided in the list. Continuing with the handshake reader process");
              break;
            }
          }
        }
      }

      // Does not return until a connection exists.
      handshakeQM = HandshakeQM.establishHandshakeQM();
      if (handshakeQM != null) {
        // get the handshake readQueue
        readQueue = createQueueHandle(handshakeQM);

        // The ALLMQMONITOR flag is recomputed only once the queue is open, since reading the queue
        // is what lets agent health be tracked.
        if (readQueue != null) {
          // after valid MQ connection establishment,
          // set this flag according to the ALLMQMONITOR property which will be acquired from the MQMonitor agent
          mqMonitorAgents.computeAllQMMonitoredFlag();

          Object message = null;
          try {
            do {
              // Leaving the loop here ends the try normally, so the next pass closes the queue
              // manager and waits for names again.
              if (MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty())
                break;

              message = null;
              try {
                message = readMessage(readQueue);
              } catch (Exception e) {
                // The MQ exception is expected as the cause of e. isInstance returns false for a
                // null cause, so such errors are rethrown as well.
                Throwable mqExceptionObj = e.getCause();
                boolean iAmMQException = Reflection.getClassMQException()
                    .isInstance(mqExceptionObj);
                if (!iAmMQException)
                  throw e;

                int reasonCode = Reflection
                    .getReasonCodeField().getInt(mqExceptionObj);
                int completionCode = Reflection
                    .getCompletionCodeField().getInt(mqExceptionObj);
                // Only completion code 2 with reason code 2016 is recovered in place: after a
                // minute's sleep, the queue handle is closed and reopened on the same connection.
                // Every other MQ error is rethrown to the outer catch.
                if (completionCode == 2 && reasonCode == 2016) {
                  try {
                    Thread.sleep(60000L);
                  } catch (InterruptedException ie) {
                    logger.debug(handshakeModule,
                        "Handshake reader thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
                  }
                  // this might be caused by change in the queue definition
                  // needs to re-establish the queue handle
                  Reflection.closeMQQueue(readQueue);
                  readQueue = createQueueHandle(handshakeQM);
                } else {
                  // re-throw the error
                  throw e;
                }
              }

              // A null message means no message was returned; the loop goes straight to the next
              // read.
              if (message != null) {
                logger.debug(handshakeModule,
                    "A Message read from handshake queue: " + queuename);

                try {
                  // An IOException while reading the text skips only this message; other
                  // exceptions reach the outer catch.
                  processMessage(message);
                } catch (IOException ie) {
                  logger
                      .warn(handshakeModule,
                          "Wrong type of message received from queue: "
                              + queuename
                              + " for handshake. Skipping the message. Make sure that no other application other the "
                              + "CA Introscope uses the queue.");
                  // continue with the processing next message
                }
              }
            } while (true);
          } catch (Exception e) {
            // Closing the queue and continuing lets the next pass close the queue manager and
            // reconnect from scratch.
            if (readQueue != null) {
              try {
                Reflection.closeMQQueue(readQueue);
              } catch (Exception closingQueueException) {
              }
            }
            // some error has happened, let's use a new connection
            continue;
          }
        } else {
          // The queue manager is connected but the queue could not be opened. After a minute, the
          // next pass closes this connection and reconnects before trying the queue again.
          logger
              .warn(handshakeModule,
                  "Problem in getting queue connection for reading from handshake queue: "
                      + TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
                      + " but, queue manager connection was fine. "
                      + "Check if the queue exist in the queuemanager or queuename given in the property files is correct. "
                      + " Going to sleep for " + 60000
                      + " milliseconds before trying again.");
          try {
            sleep(60000L);
          } catch (InterruptedException ie) {
            logger.debug(handshakeModule,
                "Handshake reader thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
          }
        }
      }
    }
  }

  // process the message
  private void processMessage(Object message) throws IOException {
    // A null line is ignored without logging. Text without the MQMonitor marker is logged and
    // skipped. The parsed fields can be null when the token count is not three, and those nulls
    // are passed to setMQMonitorAgentStatus.
    String text = Reflection.readLine(message);

    if (text != null) {
      // it extracts the information about MQMonitorAgent Name
      // returns the MQMonitor-AGENT's name
      String[] mqMonitorAgentInfo = packet.extractMQMonitorInformation(text);
      if (mqMonitorAgentInfo != null) {
        // get the MQMonitor-AGENT info
        String mqMonitorAgentName = mqMonitorAgentInfo[HandshakePacket.MQMONITOR_AGENTNAME];
        String mqMonitorAgentStatusMsg = mqMonitorAgentInfo[HandshakePacket.MQMONITOR_MESSAGE];
        // set the status of MQMonitor-AGENT
        mqMonitorAgents.setMQMonitorAgentStatus(mqMonitorAgentName, mqMonitorAgentStatusMsg);
      } else {
        logger.warn(handshakeModule, "Wrong type of message received from queue: " + queuename
            + " for handshake. Skipping the message. Make sure that no other application is using the queue");
      }
    } // end if(text != null)
  }

  /**
   * Returns null instead of throwing, so run can tell a missing or misnamed queue apart from a
   * connection failure.
   */
  private static Object createQueueHandle(Object handshakeQM) {
    // Open the Handshake queue in which MQMonitors posts their messages
    // Open the Handshake queue which will read message sent by MQMonitors
    Object handshakeQueueReader = null;
    try {
      handshakeQueueReader = Reflection.createMQQueueGet(handshakeQM, queuename, OPEN_READ_OPTIONS);
      logger.info(handshakeModule, "Successful read connection to queue: " + queuename + " for handshake");
      return handshakeQueueReader;
    } catch (Exception e) {
      logger.warn(handshakeModule, "Problem in creating connection to queue: " + queuename
          + " for handshake. " + e.getMessage());
      logger.debug(e);
      return null;
    }
  }

  private Object readMessage(Object queue) throws Exception {
    try {
      // A new message object, stamped with agentName, is made for every read.
      Object message = Reflection.createMyMessage(agentName);

      // get the GMO -- get message options
      Object gmo = Reflection.getGMO();
      // read a message
      boolean flag = Reflection.getMessageFromQueue(queue, message, gmo);

      // A false result from getMessageFromQueue is reported as null rather than as an exception.
      if (!flag)
        return null;

      return message;
    } catch (Exception e) {
      logger.warn(handshakeModule, "Problem in reading from queue: " + queuename
          + " for handshake");
      logger.debug(e);
      // Rethrown unchanged so that run can inspect its cause for the MQ completion and reason
      // codes.
      throw e;
    }
  }

  public static Object getReadQueue() {
    return readQueue;
  }
}
