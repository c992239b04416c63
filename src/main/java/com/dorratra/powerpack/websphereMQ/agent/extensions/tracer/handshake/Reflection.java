package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MQClassConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Reflection stuff
 * Loads wmq jar classes and respective public methods
 */
public final class Reflection implements MQClassConstants, HandshakeConstants {
	// Classes
	private static Class class_MQQueueManager = null;
	private static Class class_MQMessage = null;
	private static Class class_MQQueue = null;
	private static Class class_MQMD = null;
	private static Class class_MQGetMessageOptions = null;
	private static Class class_MQPutMessageOptions = null;
	private static Class class_MQException = null;

	// Constructors
	private static Constructor qmConstructor = null;

	// Methods
	private static Method mqClose = null;
	private static Method mqDisconnect = null;
	private static Method accessQueue = null;
	private static Method mqQueueClose = null;
	private static Method mGet = null;
	private static Method mPut = null;
	private static Method readLine = null;

	// Fields - message fields are looked up on MQMD, the superclass of MQMessage.
	private static Field messageId = null;
	private static Field format = null;
	private static Field messageType = null;
	private static Field expiry = null;
	private static Field report = null;

	private static Field waitInterval = null;
	private static Field options = null;

	private static Field reasonCodeField = null;
	private static Field completionCodeField = null;

	private static Field persistence = null;

	/**
	 * Read and cleared in putMessageToQueue, and set only through setDiscoveryAccess.
	 */
	private static volatile boolean discoveryAccess = false;

	private static boolean loadSuccess = false;

	/**
	 * Initialise the classes, methods and it's field
	 *
	 * @param classloader
	 *            Instrumentation user classloader object
	 */
	public static void initialise(final ClassLoader classloader) {
		// Loading runs only until one pass succeeds. A failed pass leaves loadSuccess false, so a
		// later call retries from the start. Handles set before the failure stay assigned, and
		// every other method relies on a successful pass.
		if (!loadSuccess) {
			try {
				// Passing false loads the class without running its static initialisers. The given
				// loader lets the MQ classes be found through the instrumented application's
				// loader rather than this class's loader.
				class_MQQueueManager = Class.forName("com.ibm.mq.MQQueueManager", false, classloader);
				class_MQQueue = Class.forName("com.ibm.mq.MQQueue", false, classloader);
				class_MQMessage = Class.forName("com.ibm.mq.MQMessage", false, classloader);
				class_MQMD = class_MQMessage.getSuperclass();
				class_MQGetMessageOptions = Class.forName("com.ibm.mq.MQGetMessageOptions", false, classloader);
				class_MQPutMessageOptions = Class.forName("com.ibm.mq.MQPutMessageOptions", false, classloader);
				class_MQException = Class.forName("com.ibm.mq.MQException", false, classloader);

				qmConstructor = class_MQQueueManager.getConstructor(String.class, Hashtable.class);

				mqClose = class_MQQueueManager.getMethod("close");
				mqDisconnect = class_MQQueueManager.getMethod("disconnect");
				accessQueue = class_MQQueueManager.getMethod("accessQueue", String.class, int.class);

				mqQueueClose = class_MQQueue.getMethod("close");

				mGet = class_MQQueue.getMethod("get", class_MQMessage, class_MQGetMessageOptions);
				mPut = class_MQQueue.getMethod("put", class_MQMessage, class_MQPutMessageOptions);

				readLine = class_MQMessage.getMethod("readLine");

				messageId = class_MQMD.getField("messageId");
				format = class_MQMD.getField("format");
				messageType = class_MQMD.getField("messageType");
				expiry = class_MQMD.getField("expiry");
				report = class_MQMD.getField("report");

				persistence = class_MQMD.getField("persistence");

				waitInterval = class_MQGetMessageOptions.getField("waitInterval");
				options = class_MQGetMessageOptions.getField("options");

				// getDeclaredField finds only fields declared on MQException itself, not inherited
				// ones. If either field is absent, the whole load fails.
				reasonCodeField = class_MQException.getDeclaredField("reasonCode");
				completionCodeField = class_MQException.getDeclaredField("completionCode");

				// This is set only after every lookup above has succeeded.
				loadSuccess = true;

			} catch (Exception e) {
				MQPPLog.getLogger().debug(handshakeModule, "Reflection " + e.getMessage());
				loadSuccess = false;
			}
		}
	}

	/**
	 * Create the MQQueueManager instrumented object
	 *
	 * @param qmgrName
	 *            queue manager name
	 * @param props
	 *            hash table having the MQ connection properties like channel,port number, host name etc
	 * @return Object - MQQueueManager instrumented object
	 * @throws Exception
	 *             When unable to create MQQueueManager instrumented object
	 */
	public static Object createMQQueueManager(final String qmgrName, final Hashtable props) throws Exception {
		Object qm = null;
		try {
			// A failure inside the constructor arrives as InvocationTargetException and is
			// rethrown unchanged, so callers must look at getCause for the MQ error.
			qm = qmConstructor.newInstance(qmgrName, props);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(handshakeModule, "Exception in creating creating MQQueueManager object");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
			throw e;
		}
		return qm;
	}

	/**
	 * Create the instrumented MQQueue object for get
	 *
	 * @param qmgr
	 *            QueueManager object
	 * @param queuename
	 *            QueueName
	 * @param options
	 *            options like get,browse
	 *
	 * @return MQQueue object
	 * @throws Exception
	 *             when unable to create MQQueue instrumented object
	 */
	public static Object createMQQueueGet(final Object qmgr, final Object queuename, final Integer options) throws Exception {
		Object queue = null;
		try {
			// The Integer is unboxed by invoke, so a null options value fails with
			// IllegalArgumentException. A null queue name fails inside the try, and both are
			// logged and rethrown.
			queue = accessQueue.invoke(qmgr, queuename.toString(), options);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating creating accessQueue for get");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
			throw e;
		}
		return queue;
	}

	/**
	 * Create the instrumented MQQueue object for put
	 *
	 * @param qmgr
	 *            QueueManager object
	 * @param queuename
	 *            QueueName
	 * @param options
	 *            options like put,output etc
	 *
	 * @return MQQueue object
	 * @throws Exception
	 *             when unable to create MQQueue instrumented object
	 */
	public static Object createMQQueuePut(final Object qmgr, final Object queuename, final Integer options) throws Exception {
		Object queue = null;
		try {
			queue = accessQueue.invoke(qmgr, queuename.toString(), options);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating creating accessQueue for put");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
			throw e;
		}
		return queue;
	}

	/**
	 * Parse the MQMessage body content of single line
	 *
	 * @param mqMessage
	 *            MQMessage
	 * @return String
	 */
	public static String readLine(final Object mqMessage) {
		String text = null;
		try {
			// Returns null on any failure, including a failed cast or a read error from the
			// message.
			text = (String) readLine.invoke(mqMessage);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating creating accessQueue for put");
			MQPPLog.getLogger().debug(e);
		}
		return text;
	}

	/**
	 * Create the instrumented MQMessage object
	 *
	 * @param mqMonitorAgentName
	 *            MQMonitorAgent name
	 * @param agentName
	 *            MQClientAgent name
	 * @return MQMessage object
	 */
	public static Object createMessageForMQMonitorAgent(final String mqMonitorAgentName, final String agentName) {
		Object dummyMQMessage = null;
		try {
			// If instantiation fails, null is returned. If a later step fails, the returned
			// message is partly populated.
			dummyMQMessage = class_MQMessage.newInstance();

			// getBytes uses the JVM default charset, so the id bytes depend on the platform
			// encoding.
			messageId.set(dummyMQMessage, mqMonitorAgentName.getBytes());

			// Keep the value exactly 8 characters, trailing spaces included.
			format.set(dummyMQMessage, "MQSTR   ");
			messageType.setInt(dummyMQMessage, 8);
			expiry.setInt(dummyMQMessage, 3000);

			// The flag is ORed into the existing report value, so bits already set by the default
			// message are kept.
			int reportV = report.getInt(dummyMQMessage);
			report.setInt(dummyMQMessage, reportV | 0x8000000);

			final Method mWriteString = class_MQMessage.getMethod("writeString",
					new Class[] { String.class });
			// Example: agent name "A1" gives the body "MQCLIENT_AGENT_START_STRING-|-A1".
			mWriteString.invoke(dummyMQMessage, "MQCLIENT_AGENT_START_STRING-|-" + agentName);

		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating MQMessage");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
		}
		return dummyMQMessage;
	}
	/**
	 * Create the instrumented MQMessage object
	 *
	 * @param queuePacket
	 *            QueuePacket
	 * @param agentName
	 *            MQClientAgent name
	 * @return MQMessage object
	 */
	public static Object createMessageForMQMonitorAgent(final QueuePacket queuePacket, final String agentName) {
		Object dummyMQMessage = null;
		try {
			dummyMQMessage = class_MQMessage.newInstance();
			// This overload uses the agent name as the message id and sets no format, unlike the
			// String overload.
			messageId.set(dummyMQMessage, agentName.getBytes());
			messageType.setInt(dummyMQMessage, 8);
			// The expiry here is 36000, while the handshake message uses 3000.
			expiry.setInt(dummyMQMessage, 36000);
			int reportV = report.getInt(dummyMQMessage);
			report.setInt(dummyMQMessage, reportV | 0x8000000);
			final Method mWriteObject = class_MQMessage.getMethod("writeObject",
					new Class[] { Object.class });
			// If writeObject throws, the error is logged and the partly built message is still
			// returned.
			mWriteObject.invoke(dummyMQMessage, queuePacket);
		} catch (Exception e) {
			MQPPLog.getLogger().error(MQDiscoveryConstants.discoveryModule, "Exception in creating MQMessage");
			MQPPLog.getLogger().debug(MQDiscoveryConstants.discoveryModule, e.getMessage(), e);
		}
		return dummyMQMessage;
	}
	/**
	 * Create the instrumented MQMessage object
	 *
	 * @return MQMessage object
	 */
	public static Object createMyMessage(final String mqClientAgentName) {
		Object dummyMQMessage = null;
		try {
			dummyMQMessage = class_MQMessage.newInstance();
			messageId.set(dummyMQMessage, mqClientAgentName.getBytes());
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in creating MQMessage");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
		}
		return dummyMQMessage;
	}

	/**
	 * Close the MQ Queue
	 *
	 * @param mqQueue
	 *            MQQueue object
	 */
	public static void closeMQQueue(final Object mqQueue) {
		final String METHOD_NAME = "closeQueue(Object) ";
		try {
			// Any failure, including a null queue, is only logged at debug level and never reaches
			// the caller.
			mqQueueClose.invoke(mqQueue);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(handshakeModule, METHOD_NAME, e);
		}
	}

	/**
	 * Close the MQQueueManager
	 *
	 * @param mqQmgr
	 *            MQQueueManager
	 */
	public static void closeMQQueueManager(final Object mqQmgr) {
		final String METHOD_NAME = "closeQueueManager(Object) ";
		try {
			// Disconnect runs before close, and both share one try. If disconnect throws, close is
			// skipped, and the error is only logged at debug level.
			mqDisconnect.invoke(mqQmgr);
			mqClose.invoke(mqQmgr);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(handshakeModule, METHOD_NAME, e);
		}
	}

	/**
	 * Create the MQGetMessageOptions object
	 *
	 * @return MQGetMessageOptions object
	 */
	public static Object getGMO() {
		Object dummyGMO = null;
		try {
			dummyGMO = class_MQGetMessageOptions.newInstance();
			// The value is written directly to the waitInterval field.
			waitInterval.setInt(dummyGMO, 300000);
			int optionsV = options.getInt(dummyGMO);// this options is MQGMO
			// The two flags are ORed onto the default options, so existing bits are kept. Example:
			// a default of 0 becomes 0x2001.
			options.setInt(dummyGMO, optionsV | 1 | 0x2000);
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in getGMO");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
		}
		return dummyGMO;
	}

	/**
	 * Create the MQPutMessageOptions object
	 *
	 * @return MQPutMessageOptions object
	 */
	public static Object getPMO() {
		Object dummyPMO = null;
		try {
			dummyPMO = class_MQPutMessageOptions.newInstance();
		} catch (Exception e) {
			MQPPLog.getLogger().warn(handshakeModule, "Exception in getGMO");
			MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
		}
		return dummyPMO;
	}

	/**
	 * Get the Message from Queue
	 *
	 * @param mqQueue
	 *            MQQueue object
	 * @param mqMessage
	 *            MQMessage
	 * @param gmo
	 *            gmo object
	 * @return boolean true if success
	 * @throws Exception
	 *             when MQException occurs
	 */
	public static boolean getMessageFromQueue(final Object mqQueue, final Object mqMessage, final Object gmo)
			throws Exception {
		final String METHOD_NAME = "getMessageFromQueue ";
		try {
			// Returns true only when the get completes. False is returned only for the no-message
			// case below, and everything else propagates.
			mGet.invoke(mqQueue, mqMessage, gmo);
			MQPPLog.getLogger().debug(handshakeModule, "getMessageFromQueue exit");
		} catch (InvocationTargetException e) {
			final Throwable mqExceptionObj = e.getCause();
			final boolean iAmMQException = class_MQException.isInstance(mqExceptionObj);
			if (iAmMQException) {
				final int reasonCode = reasonCodeField.getInt(mqExceptionObj);
				final int completionCode = completionCodeField.getInt(mqExceptionObj);
				// completion code 2 = failed; reason 2033 = no message available
				if (completionCode == 2 && reasonCode == 2033) {
					return false;
				// reason 2016 = get inhibited
				} else if (completionCode == 2 && reasonCode == 2016) {
					MQPPLog.getLogger().warn(
							handshakeModule,
							"Handshake queue " + TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
									+ " is get inhibited. Not able to read the handshake message."
									+ " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'."
									+ " Going to suspend the reading for " + 60000
									+ " milliseconds.");
					MQPPLog.getLogger().debug(handshakeModule, e.getMessage(), e);
					try {
						// The calling thread blocks for 60000 ms before rethrowing, so a caller
						// that retries in a loop polls once a minute. An interrupt only cuts the
						// wait short; the MQ exception is still rethrown.
						Thread.sleep(60000L);
					} catch (Exception ex) {
					}
					throw e;// rethrow the same
				} else {
					throw e;
				}
			} else {
				// A cause that is not an MQException is rethrown still wrapped in
				// InvocationTargetException.
				throw e;
			}
		} catch (Exception e) {
			throw e;
		}
		return true;
	}

	/**
	 * Put the Message to Queue
	 *
	 * @param mqQueue
	 *            MQQueue object
	 * @param mqMessage
	 *            MQMessage
	 * @param pmo
	 *            pmo object
	 * @return boolean true if success
	 * @throws Exception
	 *             when MQException occurs
	 */
	public static boolean putMessageToQueue(final Object mqQueue, final Object mqMessage, final Object pmo) throws Exception {
		final String METHOD_NAME = "putMessageToQueue ";
		try {
			mPut.invoke(mqQueue, mqMessage, pmo);
			return true;
		} catch (InvocationTargetException e) {
			final Throwable mqExceptionObj = e.getCause();
			final boolean iAmMQException = class_MQException.isInstance(mqExceptionObj);
			if (iAmMQException) {
				final int reasonCode = reasonCodeField.getInt(mqExceptionObj);
				final int completionCode = completionCodeField.getInt(mqExceptionObj);
				// completion code 2 = failed; reason 2051 = put inhibited
				if (completionCode == 2 && reasonCode == 2051) {
					// The flag picks which queue the warning names. It is cleared after one
					// warning, so later put-inhibited failures are reported as the handshake queue
					// until setDiscoveryAccess(true) is called again.
					if (discoveryAccess) {
						MQPPLog.getLogger().warn(
								MQDiscoveryConstants.discoveryModule,
								"MQ Auto Discovery queue " + TraceProperties.MQ_DISCOVERY_QUEUE_NAME_VALUE
								+ " is put inhibited. Not able to write the discovery message."
								+ " Ensure that the queue attribute 'Put Messages' is set to value 'Allowed'. ");
						discoveryAccess = false;
					} else {
						MQPPLog.getLogger()
								.warn(handshakeModule,
										"Handshake queue "
												+ TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
												+ " is put inhibited. Not able to write the handshake message."
												+ " Ensure that the queue attribute 'Put Messages' is set to value 'Allowed'. ");
					}
					// Put-inhibited is reported as false instead of an exception. Every other MQ
					// failure propagates as InvocationTargetException.
					return false;
				} else {
					throw e;
				}
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * set the discovery access
	 *
	 * @param discoveryAccess
	 *            discoveryAccess
	 */
	public static void setDiscoveryAccess(final boolean discoveryAccess) {
		Reflection.discoveryAccess = discoveryAccess;
	}

	/**
	 * Get the MQ exception class
	 *
	 * @return Class
	 */
	public static Class getClassMQException() {
		return class_MQException;
	}

	/**
	 * Get the reason code field
	 *
	 * @return Field
	 */
	public static Field getReasonCodeField() {
		return reasonCodeField;
	}

	/**
	 * Get the Completion field
	 *
	 * @return Field
	 */
	public static Field getCompletionCodeField() {
		return completionCodeField;
	}
}
