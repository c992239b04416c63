/*
 * Static helpers read identity data from MQ and JMS message objects and stamp tracing data onto
 * them, all through reflective Method and Field handles inherited from MQClassLoaderUtil. Most
 * methods choose a handle by comparing runtime class names (the regular MQ classes, the v6
 * internal classes and the two JMS message families). When nothing matches or reflection fails,
 * they log the exception at debug level and return a default instead of throwing. Outgoing
 * messages get a report bit and a reply-to queue, and a companion "dummy" message whose
 * correlation ID is the original message ID is put or sent to SYSTEM.ADMIN.ACTIVITY.QUEUE. That
 * queue is opened once per queue manager, or reached through one producer per session, and kept in
 * weak-keyed static maps, while distribution-list lookups are cached in a third map.
 * clearAllObjects closes the cached queues and producers and empties all three maps; IDs leave as
 * upper-case hex strings, with 48 zeros meaning "no ID".
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QMRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QMVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueManagerRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueRepository;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and static methods. Every m…, f…, CLS_… and fPint… handle used below is
 * inherited from MQClassLoaderUtil or MQTransactionTracerConstants rather than declared here, and
 * TraceProperties supplies the extractUserid switch and the per-queue-manager exclusion patterns.
 * The handles are read without null checks, so a handle that has not been resolved surfaces as an
 * exception inside a method's try block and that method's default result is returned.
 */
public class MQTransactionTracerUtil extends MQClassLoaderUtil implements
		MQTransactionTracerConstants {

	/**
	 * Caches the MQDistributionListVO (queue manager and its name) per
	 * distribution list object.
	 */

	public static Map distributionListObjects = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Maps a queue-manager object to the activity queue opened on it. It is a plain WeakHashMap,
	 * so putDummyMessage, shouldSetActivityBit and closeActivityQueues each synchronize on the map
	 * itself around every access. An entry disappears once its queue-manager key is no longer
	 * strongly reachable elsewhere.
	 */
	public static Map qmActivityQueues = new WeakHashMap();
	/**
	 * Maps a JMS session object to the producer created on it for the activity queue. Like
	 * qmActivityQueues, it is guarded by synchronizing on the map in sendDummyMessage and
	 * closeSessionMessageProducers, and an entry drops out when its session key is collected.
	 */
	public static Map sessionMessageProducers = new WeakHashMap();
	/**
	 * Module tag passed as the first argument of every log call in this class.
	 */
	private static final Module kModule = new Module(
			"MQTransactionTracerUtil");
	/**
	 * Prefix joined to each method's METHOD_NAME in log lines, giving for example
	 * "MQTransactionTracerUtil.getQueueName(mqQueue) entry".
	 */
	private static final String CLASS_NAME = "MQTransactionTracerUtil.";

	/**
	 * Reads the provider version property of a JMS object through CAMQUtils and parses it as an
	 * int. A property value of "7" gives 7. A null object, a missing property or a non-numeric
	 * value all leave the default of 6, because the parse or lookup exception is caught and only
	 * logged.
	 */
	public static int getMQProviderVersion(Object jmsObject) {
		final String METHOD_NAME = "getMQProviderVersion(jmsObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		int mqProviderVersion = 6;
		try {
			if (jmsObject != null) {
				// Integer.parseInt throws NumberFormatException for a null or non-numeric string,
				// which lands in the catch below and keeps the default.
				mqProviderVersion = Integer.parseInt(CAMQUtils
						.getJMSObjectProperty(jmsObject,
								"XMSC_WMQ_PROVIDER_VERSION"));
			}
		} catch (Exception e) {
			// Logs the cause's message when there is one, since a failure inside a reflective call
			// arrives wrapped and the outer message alone says little.
			MQPPLog
					.getLogger()
					.debug(
							kModule,
							CLASS_NAME
									+ METHOD_NAME
									+ "Ignoring method call for MQ6.x "
									+ (e.getCause() != null ? e.getCause()
											.getMessage() : e.getMessage()));
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "mqProviderVersion "
						+ mqProviderVersion);

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return mqProviderVersion;
	}

	/**
	 * Returns the JMS correlation ID of a message as upper-case text, without any prefix when the
	 * value is longer than 48 characters. The getter is picked in three tiers: the cached
	 * JMSMessage handle, the cached JmsMessageImpl handle, or a getJMSCorrelationID method looked
	 * up by name on the runtime class. A null message, a failed call or a null result all yield 48
	 * zeros.
	 */
	public static String getJMSCorrelationID(Object jmsMessage) {

		final String METHOD_NAME = "getJMSCorrelationID(jmsMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		// Default of 48 zero characters, kept when the message is null or any reflective step
		// throws.
		String correlationID = "000000000000000000000000000000000000000000000000";

		try {
			if (jmsMessage != null) {
				Class jmsMessageClass = jmsMessage.getClass();

				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass
						.getSuperclass().getName();
				// The grandparent class is null when the message's superclass is Object, so its
				// name falls back to "" and the comparisons below simply fail for that tier.
				Class jmsMessageSuper2Class = jmsMessageClass.getSuperclass().getSuperclass();
				String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

				// Matching the class, its superclass or its grandparent lets subclasses up to two
				// levels below JMSMessage or JmsMessageImpl use the cached handles. A deeper
				// subclass takes the by-name fallback instead.
				if (jmsMessageClassName
						.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName
								.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.jms.JMSMessage")) {
					correlationID = (String) mJMSMessage_getJMSCorrelationID
							.invoke(jmsMessage);
				} else if (jmsMessageClassName
						.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					correlationID = (String) mJmsMessageImpl_getJMSCorrelationID
							.invoke(jmsMessage);
				} else {
					// Fallback for any other message class: the public getter is resolved on every
					// call, so it works for any class exposing getJMSCorrelationID with no
					// arguments.
					Method mMessage_getJMSCorrelationID = jmsMessageClass
							.getMethod("getJMSCorrelationID");
					correlationID = (String) mMessage_getJMSCorrelationID
							.invoke(jmsMessage);
				}

				// Values longer than 48 characters lose their first three characters. For example,
				// "ID:" followed by 48 hex digits (51 characters) becomes the 48 hex digits.
				// Values of 48 characters or fewer are kept as they are.
				if (null != correlationID
						&& correlationID.length() > 48) {
					correlationID = correlationID.substring(3);
				}
			}
		} catch (Exception e) {
			MQPPLog
					.getLogger()
					.debug(
							kModule,
							CLASS_NAME + METHOD_NAME
									,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "correlationID "
						+ correlationID);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		// Upper-casing lets these IDs compare equal to those built by getHexId, which is
		// upper-case too. A null from the getter maps back to the 48-zero default.
		return (correlationID == null) ? "000000000000000000000000000000000000000000000000"
				: correlationID.toUpperCase();
	}

	/**
	 * Returns the JMS message ID using the same three-tier getter choice, the same prefix removal
	 * for values longer than 48 characters and the same 48-zero default as getJMSCorrelationID.
	 * The result is upper-cased, so a 51-character "ID:" value comes back as its 48 upper-case hex
	 * digits.
	 */
	public static String getJMSMessageID(Object jmsMessage) {
		final String METHOD_NAME = "getJMSMessageID(jmsMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String messageID = "000000000000000000000000000000000000000000000000";

		try {
			if (jmsMessage != null) {
				Class jmsMessageClass = jmsMessage.getClass();

				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass
						.getSuperclass().getName();
				Class jmsMessageSuper2Class = jmsMessageClass.getSuperclass().getSuperclass();
				String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

				if (jmsMessageClassName
						.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName
								.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.jms.JMSMessage")) {
					messageID = (String) mJMSMessage_getJMSMessageID
							.invoke(jmsMessage);
				} else if (jmsMessageClassName
						.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					messageID = (String) mJmsMessageImpl_getJMSMessageID
							.invoke(jmsMessage);
				} else {
					Method mMessage_getJMSMessageID = jmsMessageClass
							.getMethod("getJMSMessageID");
					messageID = (String) mMessage_getJMSMessageID
							.invoke(jmsMessage);
				}

				// Same rule as for correlation IDs: only values longer than 48 characters are cut,
				// and exactly three leading characters are dropped.
				if (null != messageID && messageID.length() > 48) {
					messageID = messageID.substring(3);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "messageID " + messageID);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return (messageID == null) ? "000000000000000000000000000000000000000000000000"
				: messageID.toUpperCase();
	}

	/**
	 * Prepares an outgoing JMS message for tracing. It sets jmsDestination as the reply-to
	 * destination when the message has none, and ORs 4 into the message's JMS_IBM_MQMD_Report int
	 * property. Both arguments must be non-null or nothing is changed. The three message-class
	 * tiers match those of getJMSCorrelationID, and any failure outside the guarded property read
	 * stops the method silently after logging.
	 */
	public static void setJMSReportbitAndReplyToQueue(Object jmsMessage,
			Object jmsDestination) {
		final String METHOD_NAME = "setJMSReportbitAndReplyToQueue(jmsMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object replyToQueue = null;
		// Starting from 4 and ORing in any existing non-zero value keeps the report bits already
		// on the message. An existing 0x100 becomes 0x104; a missing, zero or unreadable property
		// gives 4.
		int reportOpts = 4;

		try {
			if (jmsMessage != null && jmsDestination != null) {
				
				Class jmsMessageClass = jmsMessage.getClass();

				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass
						.getSuperclass().getName();
				Class jmsMessageSuper2Class = jmsMessageClass.getSuperclass().getSuperclass();
				String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

				if (jmsMessageClassName
						.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuperClassName
								.equals("com.ibm.jms.JMSMessage")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.jms.JMSMessage")) {
					replyToQueue = mJMSMessage_getJMSReplyTo.invoke(jmsMessage);

					// An existing reply-to destination is left untouched, so the caller's own
					// reply routing is kept.
					if (null == replyToQueue) {
						mJMSMessage_setJMSReplyTo.invoke(jmsMessage,
								jmsDestination);
					}

					// The read sits in its own try with an empty catch, so a missing or unreadable
					// property still lets the write of the default 4 go ahead on the next
					// statement.
					try {
						Integer reportOptions = (Integer) mJMSMessage_getIntProperty
								.invoke(jmsMessage, "JMS_IBM_MQMD_Report");
						if (reportOptions != null && reportOptions.intValue() != 0) {
							reportOpts |= reportOptions.intValue();
						}
					} catch (Exception e) {
					}
					mJMSMessage_setIntProperty.invoke(jmsMessage,
							"JMS_IBM_MQMD_Report", new Integer(reportOpts));
				} else if (jmsMessageClassName
						.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuperClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
						|| jmsMessageSuper2ClassName
								.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					replyToQueue = mJmsMessageImpl_getJMSReplyTo
							.invoke(jmsMessage);

					if (null == replyToQueue) {
						mJmsMessageImpl_setJMSReplyTo.invoke(jmsMessage,
								jmsDestination);
					}

					try {
						Integer reportOptions = (Integer) mJmsMessageImpl_getIntProperty
								.invoke(jmsMessage, "JMS_IBM_MQMD_Report");
						if (reportOptions != null && reportOptions.intValue() != 0) {
							reportOpts |= reportOptions.intValue();
						}
					} catch (Exception e) {
					}
					mJmsMessageImpl_setIntProperty.invoke(jmsMessage,
							"JMS_IBM_MQMD_Report", new Integer(reportOpts));
				} else {
					// By-name fallback. setJMSReplyTo is looked up with CLS_Destination as its
					// parameter type and setIntProperty with (String, int); reflection unboxes the
					// Integer argument to the int parameter.
					Method mMessage_getJMSReplyTo = jmsMessageClass
							.getMethod("getJMSReplyTo");
					replyToQueue = mMessage_getJMSReplyTo.invoke(jmsMessage);

					if (null == replyToQueue) {
						Method mMessage_setJMSReplyTo = jmsMessageClass
								.getMethod("setJMSReplyTo",
										new Class[] { CLS_Destination });
						mMessage_setJMSReplyTo.invoke(jmsMessage,
								jmsDestination);
					}

					// A getMethod failure here goes to the outer catch, so for such a class
					// neither the report property is written nor anything after it runs.
					Method mMessage_getIntProperty = jmsMessageClass
							.getMethod("getIntProperty",
									new Class[] { String.class });
					try {
						Integer reportOptions = (Integer) mMessage_getIntProperty
								.invoke(jmsMessage, "JMS_IBM_MQMD_Report");
						if (reportOptions != null && reportOptions.intValue() != 0) {
							reportOpts |= reportOptions.intValue();
						}
					} catch (Exception e) {
					}

					Method mMessage_setIntProperty = jmsMessageClass.getMethod(
							"setIntProperty", new Class[] { String.class,
									int.class });
					mMessage_setIntProperty.invoke(jmsMessage,
							"JMS_IBM_MQMD_Report", new Integer(reportOpts));

				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

	/**
	 * Sets a boolean property on a destination through the single
	 * mJmsPropertyContextImpl_setBooleanProperty handle, whatever the destination's class is. If
	 * the object is not an instance of the handle's declaring class, Method.invoke throws
	 * IllegalArgumentException, which is only logged. A null destination is ignored.
	 */
	public static void setJMSDestinationBooleanProperty(
			Object jmsDestination, String propertyName, boolean propertyValue) {
		final String METHOD_NAME = "setJMSDestinationBooleanProperty(jmsDestination,propertyName,propertyValue) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		try {
			if (jmsDestination != null) {
				mJmsPropertyContextImpl_setBooleanProperty.invoke(
						jmsDestination, propertyName,
						new Boolean(propertyValue));
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

	/**
	 * Returns the name of a JMS destination, matched by exact class name only. MQQueue,
	 * MQDestination, JmsDestinationImpl and JmsJndiDestinationImpl all go through the same
	 * mJmsDestinationImpl_getName handle. Temporary queues, subclasses of the listed classes and
	 * any other class leave the result null.
	 */
	public static String getJMSDestinationName(Object jmsDestination) {
		final String METHOD_NAME = "getJMSDestinationName(jmsDestination) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String jmsDestinationName = null;

		try {
			if (jmsDestination != null) {
				Class jmsDestinationClass = jmsDestination.getClass();
				String jmsDestinationClassName = jmsDestinationClass.getName();
				if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQQueue")
						|| jmsDestinationClassName
								.equals("com.ibm.mq.jms.MQDestination")) {
					// The MQ wrapper classes are read through the JmsDestinationImpl handle as
					// well. If a wrapper is not an instance of that handle's class, invoke throws
					// and null is returned after logging.
					jmsDestinationName = (String) mJmsDestinationImpl_getName
							.invoke(jmsDestination);
				} else if (jmsDestinationClassName
						.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl")
						|| jmsDestinationClassName
								.equals("com.ibm.msg.client.jms.admin.JmsJndiDestinationImpl")) {
					jmsDestinationName = (String) mJmsDestinationImpl_getName
							.invoke(jmsDestination);
				} else if (jmsDestinationClassName
						.equals("com.ibm.mq.jms.MQTemporaryQueue")) {
					// the name of a temporary queue is not resolved
				} else if (jmsDestinationClassName
						.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl")) {
					// the name of a temporary queue is not resolved
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "jmsDestinationName " + jmsDestinationName);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return jmsDestinationName;
	}

	/**
	 * Delegates to CAMQUtils.getJMSObjectProperties and returns its table. The result is null for
	 * a null object or when the call throws.
	 */
	public static Hashtable getJMSPropertiesObject(Object jmsObject) {
		final String METHOD_NAME = "getJMSPropertiesObject(jmsObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Hashtable jmsProperties = null;

		try {
			if (jmsObject != null) {
				jmsProperties = CAMQUtils.getJMSObjectProperties(jmsObject);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "jmsProperties " + jmsProperties);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return jmsProperties;
	}

	/**
	 * Finds the JMS session behind an MQ producer or consumer wrapper in two field reads: first
	 * the inner common producer or consumer object, then that object's session field. Only the
	 * four exact wrapper class names are handled, and any other object gives null.
	 */
	public static Object getJMSSessionObject(Object jmsObject) {

		final String METHOD_NAME = "getJMSSessionObject(jmsObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object jmsSessionObject = null;

		try {
			if (jmsObject != null) {
				String jmsObjectClassName = jmsObject.getClass().getName();

				if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageProducer")
						|| jmsObjectClassName
								.equals("com.ibm.mq.jms.MQQueueSender")) {
					// The wrapper holds the implementation object, and the session is read from
					// that inner object, not from the wrapper.
					Object jmsMessageProducerObject = fMQMessageProducer_commonProducer
							.get(jmsObject);
					jmsSessionObject = fJmsMessageProducerImpl_session
							.get(jmsMessageProducerObject);
				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageConsumer")
						|| jmsObjectClassName
								.equals("com.ibm.mq.jms.MQQueueReceiver")) {
					Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer
							.get(jmsObject);
					jmsSessionObject = fJmsMessageConsumerImpl_session
							.get(jmsMessageConsumerObject);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return jmsSessionObject;
	}

	/**
	 * Finds the destination a producer, consumer or message listener works on by walking
	 * reflective fields. Producers and consumers are unwrapped to their inner object, whose class
	 * decides whether its queue field or its destination field is read. Session facade listeners
	 * are read through their listener field. Consumer facade listeners recurse through their
	 * enclosing object. Unmatched classes, and inner classes outside the listed names, give null.
	 */
	public static Object getJMSDestinationObject(Object jmsObject) {
		final String METHOD_NAME = "getJMSDestinationObject(jmsObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object jmsDestinationObject = null;
		try {
			if (jmsObject != null) {
				String jmsObjectClassName = jmsObject.getClass().getName();

				if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageProducer")
						|| jmsObjectClassName
								.equals("com.ibm.mq.jms.MQQueueSender")) {
					Object jmsMessageProducerObject = fMQMessageProducer_commonProducer
							.get(jmsObject);
					// The inner object's exact class picks the field. A sender or receiver
					// implementation stores its target in a queue field, and a plain producer or
					// consumer implementation stores it in a destination field.
					String jmsMessageProducerClassName = jmsMessageProducerObject
							.getClass().getName();
					if (jmsMessageProducerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl")) {
						jmsDestinationObject = fJmsQueueSenderImpl_queue
								.get(jmsMessageProducerObject);
					} else if (jmsMessageProducerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl")) {
						jmsDestinationObject = fJmsMessageProducerImpl_destination
								.get(jmsMessageProducerObject);
					}
				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageConsumer")
						|| jmsObjectClassName
								.equals("com.ibm.mq.jms.MQQueueReceiver")) {
					Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer
							.get(jmsObject);
					String jmsMessageConsumerClassName = jmsMessageConsumerObject
							.getClass().getName();
					if (jmsMessageConsumerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl")) {
						jmsDestinationObject = fJmsQueueReceiverImpl_queue
								.get(jmsMessageConsumerObject);
					} else if (jmsMessageConsumerClassName
							.equals("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl")) {
						jmsDestinationObject = fJmsMessageConsumerImpl_destination
								.get(jmsMessageConsumerObject);
					}
				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
					// Reads the listener wrapped by a session facade listener; the destination is
					// then taken from that wrapper.
					Object mdbWrapperObject = fMQSession$FacadeMessageListener_listener
							.get(jmsObject);
					String mdbWrapperObjectClassName = mdbWrapperObject
							.getClass().getName();
					// Listeners of the MessageEndpointWrapper class leave the result null. For any
					// other wrapper, getDeclaredField searches only the wrapper's own class, so a
					// jmsDest field declared in a superclass raises NoSuchFieldException, which is
					// logged, and null is returned.
					if (!mdbWrapperObjectClassName
							.equals("com.ibm.mq.connector.inbound.MessageEndpointWrapper")) {
						Field mdbWrapperJmsDest = null;
						mdbWrapperJmsDest = mdbWrapperObject.getClass()
								.getDeclaredField("jmsDest");
						mdbWrapperJmsDest.setAccessible(true);
						jmsDestinationObject = mdbWrapperJmsDest
								.get(mdbWrapperObject);
					}
				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
					// Reads the enclosing object through the this$0 handle and recurses on it, so
					// the enclosing object's own class picks the branch. getJMSListenerParent
					// fills this handle lazily when it is still null.
					Object jmsParentObject = fMQMessageConsumer$FacadeMessageListener_this$0
							.get(jmsObject);
					jmsDestinationObject = getJMSDestinationObject(jmsParentObject);
				}
			}
		} catch (Exception e) {
						MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "jmsDestinationObject "
						+ jmsDestinationObject);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return jmsDestinationObject;

	}

	/**
	 * Returns the enclosing object of a session or consumer facade listener by reading its
	 * synthetic this$0 field. Any other listener class, or a null argument, gives null.
	 */
	public static Object getJMSListenerParent(Object jmsListenerObject) {

		final String METHOD_NAME = "getJMSListenerParent(jmsObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object jmsListenerParent = null;

		try {
			if (jmsListenerObject != null) {
				String jmsObjectClassName = jmsListenerObject.getClass()
						.getName();

				if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {

					// The handle is resolved from the first listener seen and stored in the
					// inherited static, so later calls skip the getDeclaredField lookup.
					if (fMQSession$FacadeMessageListener_this$0 == null) {
						fMQSession$FacadeMessageListener_this$0 = MQClassLoaderUtil.accessible(jmsListenerObject
								.getClass().getDeclaredField("this$0"));
					}

					jmsListenerParent = fMQSession$FacadeMessageListener_this$0
							.get(jmsListenerObject);

				} else if (jmsObjectClassName
						.equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {

					if (fMQMessageConsumer$FacadeMessageListener_this$0 == null) {
						fMQMessageConsumer$FacadeMessageListener_this$0 = MQClassLoaderUtil.accessible(jmsListenerObject
								.getClass().getDeclaredField("this$0"));
					}

					jmsListenerParent = fMQMessageConsumer$FacadeMessageListener_this$0
							.get(jmsListenerObject);

				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "jmsListenerParent "
						+ jmsListenerParent);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return jmsListenerParent;
	}

	/**
	 * Returns the MQ correlation ID as 48 upper-case hex digits. The message class is normalized
	 * first, then the ID is read through a getter for MQMsg2 classes or a field for MQMD classes,
	 * in the regular or v6 package. The value is serialized with getBytes, hex-encoded with
	 * getHexId and cut to its last 48 digits. Unmatched classes or failures give 48 zeros.
	 */
	public static String getMQCorrelationID(Object mqMessage) {
		final String METHOD_NAME = "getMQCorrelationID(mqMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String correlationID = "000000000000000000000000000000000000000000000000";

		// The class lookup runs outside the try block, so mqMessage must be non-null; a null
		// argument throws NullPointerException to the caller.
		Class mqMessageClass = mqMessage.getClass();
		// An MQMessage instance, or any class whose direct superclass is MQMsg2 (regular or v6),
		// is moved up one level. The name tests below then compare only the base classes MQMsg2
		// and MQMD of either package, and any other class keeps the default.
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals(
						"com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals(
						"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass
						.getSuperclass()
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}

		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				// getBytes writes the ID object with ObjectOutputStream, whose output for a byte
				// array begins with stream and array headers and ends with the array's raw bytes.
				// Keeping the last 48 hex digits therefore keeps the final 24 bytes of the stream.
				// A null ID makes getHexId return null, the length call throws, and the default
				// stays.
				String corrID = getHexId(getBytes(mMQMsg2_getCorrelationId.invoke(mqMessage)));
				int length = corrID.length() - 48;
				correlationID = corrID.substring(length, corrID.length());
				MQPPLog.getLogger().debug(
						kModule,
						"MQMsg2 correlationID: " + correlationID);
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				// For MQMD the correlation ID is read straight from the field, and the same
				// serialize, hex-encode and keep-the-last-48 steps follow.
				String corrID = getHexId(getBytes(fMQMD_correlationId.get(mqMessage)));
				int length = corrID.length() - 48;
				correlationID = corrID.substring(length, corrID.length());
				MQPPLog.getLogger().debug(
						kModule,
						"MQMessage correlationID: " + correlationID);
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				// v6 counterpart of the MQMsg2 branch, using the v6 getter handle.
				String corrID = getHexId(getBytes(mMQMsg26_getCorrelationId.invoke(mqMessage)));
				int length = corrID.length() - 48;
				correlationID = corrID.substring(length, corrID.length());
				MQPPLog.getLogger().debug(
						kModule,
						"MQMsg2 correlationID: " + correlationID);
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				// v6 counterpart of the MQMD branch, reading the v6 field handle.
				String corrID = getHexId(getBytes(fMQMD6_correlationId.get(mqMessage)));
				int length = corrID.length() - 48;
				correlationID = corrID.substring(length, corrID.length());
				MQPPLog.getLogger().debug(
						kModule,
						"MQMessage correlationID: " + correlationID);
			}

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		// The value is already upper-case when it comes from getHexId. The null check and
		// toUpperCase keep the result form identical to the JMS methods.
		return (correlationID == null) ? "000000000000000000000000000000000000000000000000"
				: correlationID.toUpperCase();

	}

	/**
	 * Returns the MQ message ID as 48 upper-case hex digits, with the same class normalization,
	 * four branches and last-48-digit extraction as getMQCorrelationID. mqMessage must be non-null
	 * for the same reason. Unmatched classes or reflective failures give 48 zeros.
	 */
	public static String getMQMessageID(Object mqMessage) {

		final String METHOD_NAME = "getMQMessageID(mqMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String messageID = "000000000000000000000000000000000000000000000000";

		Class mqMessageClass = mqMessage.getClass();
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals(
						"com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals(
						"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass
						.getSuperclass()
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}

		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				// The ID object is serialized, hex-encoded and cut to its last 48 digits, which
				// come from the trailing 24 bytes of the serialized stream.
				String MsgID = getHexId(getBytes(mMQMsg2_getMessageId.invoke(mqMessage)));
				int length = MsgID.length() - 48;
				messageID = MsgID.substring(length, MsgID.length());
				MQPPLog.getLogger().debug(kModule,
						"MQMsg2 messageID: " + messageID);
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				String MsgID = getHexId(getBytes(fMQMD_messageId.get(mqMessage)));
				int length = MsgID.length() - 48;
				messageID = MsgID.substring(length, MsgID.length());
				MQPPLog.getLogger().debug(kModule,
						"MQMessage messageID: " + messageID);
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				String MsgID = getHexId(getBytes(mMQMsg26_getMessageId.invoke(mqMessage)));
				int length = MsgID.length() - 48;
				messageID = MsgID.substring(length, MsgID.length());
				MQPPLog.getLogger().debug(kModule,
						"MQMsg2 messageID: " + messageID);
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				String MsgID = getHexId(getBytes(fMQMD6_messageId.get(mqMessage)));
				int length = MsgID.length() - 48;
				messageID = MsgID.substring(length, MsgID.length());
				MQPPLog.getLogger().debug(kModule,
						"MQMessage messageID: " + messageID);
			}

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return (messageID == null) ? "000000000000000000000000000000000000000000000000"
				: messageID.toUpperCase();
	}

	/**
	 * Prepares an outgoing MQ message for tracing. It sets SYSTEM.ADMIN.ACTIVITY.QUEUE as the
	 * reply-to queue when none is usable and ORs 4 into the report options. When
	 * TraceProperties.extractUserid is on, it also logs the user ID. MQMsg2 classes go through
	 * getter and setter handles and MQMD classes through direct field access, in the regular or v6
	 * package. The message must be non-null, because its class is read before the try.
	 */
	public static void setReportbitAndReplyToQueue(Object mqMessage) {
		final String METHOD_NAME = "setReportbitAndReplyToQueue(mqMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String replyToQueue = null;
		// Starting value ORed with the message's current report options, so existing bits are
		// kept. For example, a report of 0x100 becomes 0x104.
		int reportOpts = 4;
		Class mqMessageClass = mqMessage.getClass();
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals(
						"com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals(
						"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass
						.getSuperclass()
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}

		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				replyToQueue = (String) mMQMsg2_getReplyToQueueName
						.invoke(mqMessage);
				// The assignment inside the condition trims the name before the sentinel
				// comparison, so a blank-padded sentinel still matches. A null name, an all-blank
				// name or the fixed sentinel name is replaced by the activity queue name.
				if (null == replyToQueue || (replyToQueue = replyToQueue.trim()).length() == 0 || "CA_WILY_REPLY_NONE".equals(replyToQueue)) {
					mMQMsg2_setReplyToQueueName.invoke(mqMessage,
							"SYSTEM.ADMIN.ACTIVITY.QUEUE");
				}

				// Method.invoke boxes the int return value, hence the Integer cast. A null report
				// value would throw here and skip the write and the user-ID logging.
				reportOpts |= ((Integer) mMQMsg2_getReport.invoke(mqMessage))
						.intValue();
				mMQMsg2_setReport.invoke(mqMessage, new Integer(reportOpts));
			
				// A user ID is logged at info level only when it is non-blank after trimming.
				if (TraceProperties.extractUserid) {
					String sUserId = (String) mMQMsg2_getUserId.invoke(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(
								kModule,
								"UserId: " + sUserId);
					}
				}

			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				// Unlike the MQMsg2 branches, only a null or blank reply-to name is replaced here;
				// the field is read and written directly.
				replyToQueue = (String) fMQMD_replyToQueueName.get(mqMessage);
				if (null == replyToQueue || replyToQueue.trim().length() == 0) {
					fMQMD_replyToQueueName.set(mqMessage,
							"SYSTEM.ADMIN.ACTIVITY.QUEUE");
				}

				// getInt and setInt work on the primitive field without boxing. Any value already
				// set survives the OR.
				reportOpts |= fMQMD_report.getInt(mqMessage);
				fMQMD_report.setInt(mqMessage, reportOpts);
				if (TraceProperties.extractUserid) {
					String sUserId = (String) fMQMD_userId.get(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(
								kModule,
								"UserId: " + sUserId);
					}
				}
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {

				// v6 MQMsg2 branch; it replaces the same null, blank or sentinel names as the
				// regular MQMsg2 branch.
				replyToQueue = (String) mMQMsg26_getReplyToQueueName
						.invoke(mqMessage);
				if (null == replyToQueue || (replyToQueue = replyToQueue.trim()).length() == 0 || "CA_WILY_REPLY_NONE".equals(replyToQueue)) {
					mMQMsg26_setReplyToQueueName.invoke(mqMessage,
							"SYSTEM.ADMIN.ACTIVITY.QUEUE");
				}

				reportOpts |= ((Integer) mMQMsg26_getReport.invoke(mqMessage))
						.intValue();
				mMQMsg26_setReport.invoke(mqMessage, new Integer(reportOpts));

				if (TraceProperties.extractUserid) {
					String sUserId = (String) mMQMsg26_getUserId.invoke(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(
								kModule,
								"UserId: " + sUserId);
					}
				}
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				// v6 MQMD branch; like the regular MQMD branch, it replaces only null or blank
				// names.
				replyToQueue = (String) fMQMD6_replyToQueueName.get(mqMessage);
				if (null == replyToQueue || replyToQueue.trim().length() == 0) {
					fMQMD6_replyToQueueName.set(mqMessage,
							"SYSTEM.ADMIN.ACTIVITY.QUEUE");
				}

				reportOpts |= fMQMD6_report.getInt(mqMessage);
				fMQMD6_report.setInt(mqMessage, reportOpts);
				if (TraceProperties.extractUserid) {
					String sUserId = (String) fMQMD6_userId.get(mqMessage);
					if (sUserId != null && (sUserId = sUserId.trim()).length() > 0) {
						MQPPLog.getLogger().info(
								kModule,
								"UserId: " + sUserId);
					}
				}
			}

		} catch (Exception e) {

			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

	/**
	 * Overwrites the message's user ID with the fixed value held in userID, through a setter for
	 * MQMsg2 classes or a field for MQMD classes. The message class is normalized as in
	 * getMQCorrelationID. An unmatched class leaves the message untouched, and a null message
	 * throws before the try.
	 */
	public static void setMessageUserID(Object mqMessage) {
		final String METHOD_NAME = "setMessageUserID(mqMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String userID = "CA_WILY";
		Class mqMessageClass = mqMessage.getClass();
		if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
				|| mqMessageClass.getSuperclass().getName().equals(
						"com.ibm.mq.MQMsg2")
				|| mqMessageClass.getName().equals(
						"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
				|| mqMessageClass
						.getSuperclass()
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
			mqMessageClass = mqMessageClass.getSuperclass();
		}

		try {
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				mMQMsg2_setUserId.invoke(mqMessage, userID);
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				fMQMD_userId.set(mqMessage, userID);
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mMQMsg26_setUserId.invoke(mqMessage, userID);
			} else if (mqMessageClass
					.getName()
					.equals(
							"com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				fMQMD6_userId.set(mqMessage, userID);
			}
		} catch (Exception e) {

			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

	/**
	 * Each of the queue-attribute helpers from here on fetches the QueueVO that QueueRepository
	 * returns for the queue object and name, and returns one attribute of it. This one returns the
	 * base queue type.
	 */
	public static int getAliasBaseQueueType(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueType();
	}

	/**
	 * Returns the definition type of the base queue from the repository's QueueVO for this queue
	 * and name.
	 */
	public static int getAliasBaseQueueDefinitionType(Object mqQueue,
			String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueDefinitionType();
	}

	/**
	 * Returns the base queue name recorded in the repository's QueueVO for this queue and name.
	 */
	public static String getAliasBaseQueueName(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getBaseQueueName();
	}

	/**
	 * Returns the queue's own definition type from the repository's QueueVO.
	 */
	public static int getQueueDefinitionType(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getQueueDefinitionType();
	}

	/**
	 * Returns the queue's own type from the repository's QueueVO.
	 */
	public static int getQueueType(Object mqQueue, String qName) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, qName);
		return queueVO.getQueueType();
	}

	/**
	 * Passes null as the name, so the repository gets only the queue object, and returns the
	 * queue-manager name held in the resulting QueueVO.
	 */
	public static String getQueueManagerName(Object mqQueue) {
		QueueVO queueVO = QueueRepository.getQueueVO(mqQueue, null);
		return queueVO.getQmName();
	}

	/**
	 * Builds a QueueVO from whichever source is available, in a fixed order of precedence. A
	 * non-null props table wins and is passed with the queue object. Otherwise a non-null queue
	 * object is used alone. Otherwise the queue manager and name go to QueueManagerRepository.
	 * With all three null, null is returned.
	 */
	public static QueueVO getQueueVO(Object mqQueue, Object mqQueueManager,
			String queueName, Hashtable props) {
		final String METHOD_NAME = "getQueueVO(mqQueue, mqQueueManager, queueName, props) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		QueueVO queueVO = null;
		if (props != null) {
			queueVO = QueueRepository.getQueueVO(mqQueue, queueName, props);
		} else if (mqQueue != null) {
			queueVO = QueueRepository.getQueueVO(mqQueue, queueName);
		} else if (mqQueueManager != null) {
			queueVO = QueueManagerRepository.getQueueVO(mqQueueManager,queueName);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "queueVO " + queueVO);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return queueVO;
	}
	
	/**
	 * Returns the queue-manager object held by a queue, or null. The v6 internal MQQueue class
	 * uses fMQQueue6_mgr, and every other class uses fMQQueue_mgr. An object that is not an
	 * instance of that field's declaring class makes Field.get throw IllegalArgumentException,
	 * which is logged before null is returned.
	 */
	public static Object getQueueManager(Object mqQueue) {
		final String METHOD_NAME = "getQueueManager(mqQueue) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object qm = null;
		// A null queue returns at once, so no exit line is logged for that call.
		if (mqQueue == null) {
			return qm;
		}
		try {
			if (mqQueue.getClass().getName().equals(
					"com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
				qm = fMQQueue6_mgr.get(mqQueue);
			else
				qm = fMQQueue_mgr.get(mqQueue);

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "qm " + qm);

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return qm;
	}

	/**
	 * Fetches the QMVO for the queue manager from QMRepository and returns its name.
	 */
	public static String getQMName(Object mqQueueManager) {
		QMVO qmVO = QMRepository.getQMVO(mqQueueManager);
		return qmVO.getQMName();
	}

	/**
	 * Returns the trimmed name of a queue read from the managed-object name field. The v6 internal
	 * MQQueue class uses the v6 handle, and every other class uses the regular one. A null queue
	 * returns null immediately; a reflective failure or a null name logs and returns null.
	 */
	public static String getQueueName(Object mqQueue) {
		final String METHOD_NAME = "getQueueName(mqQueue) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String qName = null;
		if (mqQueue == null) {
			return qName;
		}
		try {

			if (mqQueue.getClass().getName().equals(
					"com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))
				qName = (String) fMQManagedObject6_name.get(mqQueue);
			else
				qName = (String) fMQManagedObject_name.get(mqQueue);

			// Trimming removes padding, so "Q1   " becomes "Q1". A null name throws here and the
			// catch leaves qName null.
			qName = qName.trim();

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "qName " + qName);

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return qName;
	}
	
	/**
	 * Builds a companion MQ message for the activity queue. Its correlation ID is the original
	 * message ID (or objMessageID when given), its persistence is 0, its format is "MQSTR   ", and
	 * its body is a "||"-separated key=value record. Put time, user ID and expiry come from the
	 * source message, and the queue and queue-manager names from queueVO. Any reflective failure
	 * returns null, which putDummyMessage skips.
	 */
	public static Object createDummyMessage(QueueVO queueVO,Object mqMessage, Object objMessageID) {
		final String METHOD_NAME = "createDummyMessage(queueVO, mqMessage, objMessageID) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object dummyMQMessage = null;
		// A non-null objMessageID takes precedence; the message's own ID is read only when it is
		// null.
		Object arrMessageId = objMessageID;
		String sUserId = "";
		long lPutDateTime = 0;
		int expiryTime = -1;
		boolean mqv6Message = false;

		// The source message's class loader is passed to MQClassLoaderUtil.initialize before any
		// handle below is used. A null mqMessage throws here, outside the try.
		MQClassLoaderUtil.initialize(mqMessage.getClass().getClassLoader());
		
		try {
			Class mqMessageClass = mqMessage.getClass();
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals(
							"com.ibm.mq.MQMsg2")
					|| mqMessageClass
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
					|| mqMessageClass
							.getSuperclass()
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqMessageClass = mqMessageClass.getSuperclass();
			} 
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
				if (arrMessageId == null)
					arrMessageId = mMQMsg2_getMessageId.invoke(mqMessage);
				// trim is called on the returned user ID directly, so a null user ID throws, the
				// catch runs, and null is returned as the dummy message.
				sUserId = ((String) mMQMsg2_getUserId.invoke(mqMessage)).trim();
				expiryTime = ((Integer) mMQMsg2_getExpiry.invoke(mqMessage)).intValue();
				lPutDateTime = ((Long) mMQMsg2_getPutTimeMillis.invoke(mqMessage)).longValue();
			} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
				if (arrMessageId == null)
					arrMessageId = fMQMD_messageId.get(mqMessage);
				sUserId = ((String) fMQMD_userId.get(mqMessage)).trim();
				expiryTime = fMQMD_expiry.getInt(mqMessage);
				// The MQMD put time is held as a GregorianCalendar and converted to epoch
				// milliseconds here; the MQMsg2 branches read milliseconds from a getter instead.
				lPutDateTime = ((GregorianCalendar) fMQMD_putDateTime.get(mqMessage)).getTimeInMillis();
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqv6Message = true;
				if (arrMessageId == null)
					arrMessageId = mMQMsg26_getMessageId.invoke(mqMessage);
				sUserId = ((String) mMQMsg26_getUserId.invoke(mqMessage)).trim();
				expiryTime = ((Integer) mMQMsg26_getExpiry.invoke(mqMessage)).intValue();
				lPutDateTime = ((Long) mMQMsg26_getPutTimeMillis.invoke(mqMessage)).longValue();
			} else if (mqMessageClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
				mqv6Message = true;
				if (arrMessageId == null)
					arrMessageId = fMQMD6_messageId.get(mqMessage);
				sUserId = ((String) fMQMD6_userId.get(mqMessage)).trim();
				expiryTime = fMQMD6_expiry.getInt(mqMessage);
				lPutDateTime = ((GregorianCalendar) fMQMD6_putDateTime.get(mqMessage)).getTimeInMillis();
			}

			// The dummy message comes from the same package family as the source, v6 or regular,
			// so the v6 field handles only ever touch v6 objects. A source class that matched none
			// of the four branches builds a regular message with put time 0, an empty user ID and
			// expiry -1.
			if (mqv6Message) {
				dummyMQMessage = CLS_MQMessage6.newInstance();
				fMQMD6_correlationId.set(dummyMQMessage, arrMessageId);
				fMQMD6_persistence.setInt(dummyMQMessage,0);
				// The format value is eight characters: five letters padded with three blanks.
				fMQMD6_format.set(dummyMQMessage,"MQSTR   ");
				// For queue manager QM1, queue Q1, user app1 and expiry -1, the body reads like
				// "APPLICATION_NAME=<fixed
				// name>||PUT_DATE_TIME=<millis>||QUEUE_MANAGER_NAME=QM1||QUEUE_NAME=Q1||USER_ID=app1||MESSAGE_EXPIRY=-1".
				// PUT_DATE_TIME is a number from convertTimeinMillisToGMT, not a formatted date.
				mMQMessage6_writeString.invoke(dummyMQMessage,
									"APPLICATION_NAME=CA_WILY_MQPP" + "||" +
									"PUT_DATE_TIME=" + convertTimeinMillisToGMT(lPutDateTime) + "||" +
									"QUEUE_MANAGER_NAME"  + "=" + queueVO.getQmName() + "||" +
									"QUEUE_NAME" + "=" + queueVO.getQueueName() + "||" + 
									"USER_ID" + "=" + sUserId + "||" +
									"MESSAGE_EXPIRY" + "=" + String.valueOf(expiryTime));     
			} else {
				dummyMQMessage = CLS_MQMessage.newInstance();
				fMQMD_correlationId.set(dummyMQMessage, arrMessageId);
				fMQMD_persistence.setInt(dummyMQMessage,0);
				fMQMD_format.set(dummyMQMessage,"MQSTR   ");
				
				mMQMessage_writeString.invoke(dummyMQMessage, "APPLICATION_NAME=CA_WILY_MQPP" + "||" + 
						"PUT_DATE_TIME=" + convertTimeinMillisToGMT(lPutDateTime) + "||" +"QUEUE_MANAGER_NAME"  + "=" + queueVO.getQmName() + "||" +
						"QUEUE_NAME" + "=" + queueVO.getQueueName() + "||" +
						"USER_ID" + "=" + sUserId + "||" +
						"MESSAGE_EXPIRY" + "=" + String.valueOf(expiryTime));
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "dummyMQMessage " + dummyMQMessage);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return dummyMQMessage;
	}

    /**
     * Puts a dummy message on the activity queue of the given queue manager. The queue is opened
     * on first use for that queue manager and reused afterwards from qmActivityQueues. A null
     * message returns at once; failures while opening or putting are logged and not rethrown.
     */
    public static void putDummyMessage(Object mqQueueManager,Object dummyMQMessage) {
    	final String METHOD_NAME = "putDummyMessage(mqQueueManager, dummyMQMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		if (dummyMQMessage == null) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							+ "Input dummy MQ message is NULL");
			return;
		}
		
		Object activityQueue = null;
		
		try {
			// The lookup, open and insert run under the map's lock, so two threads cannot both
			// open a queue for the same queue manager.
			synchronized (qmActivityQueues) {
				activityQueue = (Object) qmActivityQueues.get(mqQueueManager);
				if(activityQueue == null) {
					
					// The queue is opened with the fixed option value 8240. A failed open returns
					// null, which is stored; because get then yields null, the next call tries to
					// open the queue again.
					activityQueue = accessQueueOnQueueManager(mqQueueManager, "SYSTEM.ADMIN.ACTIVITY.QUEUE",8240);
					qmActivityQueues.put(mqQueueManager, activityQueue);
				}
			}
			// The class of the opened queue, not of the queue manager, picks the v6 or regular put
			// handle. A null queue throws here and the exception is logged.
			if(activityQueue.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
				mMQQueue6_put.invoke(
						activityQueue, new Object[] { dummyMQMessage });
			} else {
				mMQQueue_put.invoke(
						activityQueue, new Object[] { dummyMQMessage });
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);

		}
		

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
   }

    /**
     * Builds a JMS text message for the activity queue from the session given. Its correlation ID
     * is the original message's JMS message ID, its delivery mode is 1, and its text is a
     * "||"-separated record like the MQ dummy but without USER_ID. The ID and timestamp are read
     * with the same three-tier class choice as getJMSCorrelationID. Any failure returns null.
     */
    public static Object createDummyJMSMessage(QueueVO queueVO,
			Object jmsMessage, Object jmsSessionObject, long timeToLive) {
		final String METHOD_NAME = "createDummyMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object dummyJMSMessage = null;
		Object jmsMessageId = null;
		long lPutDateTime = 0;

		// Unlike createDummyMessage, the thread's context class loader is used for initialization,
		// not the message's own loader.
		MQClassLoaderUtil.initialize(Thread.currentThread()
				.getContextClassLoader());

		try {
			Class jmsMessageClass = jmsMessage.getClass();

			String jmsMessageClassName = jmsMessageClass.getName();
			String jmsMessageSuperClassName = jmsMessageClass.getSuperclass()
					.getName();
			Class jmsMessageSuper2Class = jmsMessageClass.getSuperclass().getSuperclass();
			String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

			if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage")
					|| jmsMessageSuperClassName
							.equals("com.ibm.jms.JMSMessage")
					|| jmsMessageSuper2ClassName
							.equals("com.ibm.jms.JMSMessage")) {
				jmsMessageId = (String) mJMSMessage_getJMSMessageID
						.invoke(jmsMessage);
				lPutDateTime = ((Long) mJMSMessage_getJMSTimestamp
						.invoke(jmsMessage)).longValue();
			} else if (jmsMessageClassName
						.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
				|| jmsMessageSuperClassName
							.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")
				|| jmsMessageSuper2ClassName
							.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
				jmsMessageId = (String) mJmsMessageImpl_getJMSMessageID
						.invoke(jmsMessage);
				lPutDateTime = ((Long) mJmsMessageImpl_getJMSTimestamp
						.invoke(jmsMessage)).longValue();
			} else {
				Method mMessage_getJMSMessageID = jmsMessageClass
						.getMethod("getJMSMessageID");
				jmsMessageId = (String) mMessage_getJMSMessageID.invoke(jmsMessage);

				Method mMessage_getJMSTimestamp = jmsMessageClass
						.getMethod("getJMSTimestamp");
				lPutDateTime = ((Long) mMessage_getJMSTimestamp.invoke(jmsMessage)).longValue();
			}

			// The caller's timeToLive is rewritten only for the text body. A value of 0 or less
			// becomes -1, and 5000 becomes (5000 + 100) / 100 = 51 by integer division.
			// sendDummyMessage receives its own copy of the original value from the caller.
			if (timeToLive <= 0) {
				timeToLive = -1;
			} else {
				timeToLive = (timeToLive + 100) / 100;
			}

			// The text message comes from the session argument, so jmsSessionObject must work with
			// the JmsSessionImpl handle.
			dummyJMSMessage = mJmsSessionImpl_createTextMessage
					.invoke(jmsSessionObject);

			// The original message ID is copied unchanged, including any "ID:" prefix, because
			// getJMSMessageID's prefix removal is not applied on this path.
			mJmsMessageImpl_setJMSCorrelationID.invoke(dummyJMSMessage,
					new Object[] { jmsMessageId });
			mJmsMessageImpl_setJMSDeliveryMode.invoke(dummyJMSMessage,
					new Object[] { new Integer(1) });
			// The timestamp passes through convertTimeinMillisToGMT, and MESSAGE_EXPIRY carries
			// the converted timeToLive, for example 51 for a 5000 input.
			mJmsTextMessageImpl_setText.invoke(dummyJMSMessage,
					"APPLICATION_NAME=CA_WILY_MQPP" + "||" + "PUT_DATE_TIME="
							+ convertTimeinMillisToGMT(lPutDateTime) + "||"
							+ "QUEUE_MANAGER_NAME" + "=" + queueVO.getQmName()
							+ "||" + "QUEUE_NAME" + "=" + queueVO.getQueueName()
							+ "||" + "MESSAGE_EXPIRY" + "="
							+ String.valueOf(timeToLive));

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return dummyJMSMessage;
	}

	
	/**
	 * Sends a dummy JMS message on the activity queue through a producer kept per session in
	 * sessionMessageProducers. The producer is created on first use for that session. A null
	 * message returns at once, and creation or send failures are logged only.
	 */
	public static void sendDummyMessage(Object jmsSession,Object dummyJMSMessage, long timeToLive) {
		final String METHOD_NAME = "sendDummyMessage(jmsMessageProducer, dummyJMSMessage, timeToLive) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		if (dummyJMSMessage == null) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							+ "Input dummy JMS message is NULL");
			return;
		}
		
		Object activityMessageProducer = null;
		try {
			synchronized (sessionMessageProducers) {
				activityMessageProducer = (Object) sessionMessageProducers.get(jmsSession);
				if(activityMessageProducer == null) {

					// A failed creation returns null, which is stored; get then yields null, so
					// the next call for that session tries again. Meanwhile the send below throws
					// on the null producer and is logged.
					activityMessageProducer = createMessageProducer(jmsSession, "SYSTEM.ADMIN.ACTIVITY.QUEUE");
					sessionMessageProducers.put(jmsSession, activityMessageProducer);
				}
			}

			// The send passes the fixed values 1 and 4 together with the caller's timeToLive,
			// unchanged, through the JmsMessageProducerImpl send handle.
			mJmsMessageProducerImpl_send.invoke(
						activityMessageProducer,
						new Object[] { dummyJMSMessage, new Integer(1), new Integer(4), new Long(timeToLive) });

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);

		} 

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

    /**
     * Opens the named queue on a queue manager with the given options and returns the queue
     * object, or null when the call throws. The v6 internal queue-manager class uses the v6
     * accessQueue handle, and any other class uses the regular one. A null queue manager throws
     * inside the try and also yields null.
     */
    public static Object accessQueueOnQueueManager(Object mqQueueManager,String qName, int openOptions) {
		final String METHOD_NAME = "accessQueueOnQueueManager(mqQueueManager, qName, openOptions) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object queue = null;
		try {
			if (mqQueueManager.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
				queue = mMQQueueManager6_accessQueue.invoke(mqQueueManager,
						new Object[] { qName, new Integer(openOptions)});
			} else {
				queue = mMQQueueManager_accessQueue.invoke(mqQueueManager,
						new Object[] { qName, new Integer(openOptions)});
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "queue " + queue);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return queue;
	}
	
    /**
     * Creates a queue object for the name through the session, then a producer for that queue,
     * through JmsSessionImpl handles. Either step failing returns null after logging.
     */
    public static Object createMessageProducer(Object jmsSession,String qName) {
		final String METHOD_NAME = "createMessageProducer(jmsSession, qName) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object messageProducer = null;

		try {
					Object jmsQueue = mJmsSessionImpl_createQueue.invoke(jmsSession,qName);
			messageProducer = mJmsSessionImpl_createProducer
					.invoke(jmsSession, jmsQueue);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return messageProducer;
	}

    /**
     * Opens the named queue with the fixed option value 32 on the queue manager behind mqObject
     * and returns it. A null object, or a null or blank name, returns null before anything is
     * logged as exit. Failures while opening are logged and give null.
     */
    public static Object createTemporaryQueue(Object mqObject,String queueName) {
		final String METHOD_NAME = "createTemporaryQueue(mqObject, queueName) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object mqQueue = null;
		if (mqObject == null || queueName == null
				|| queueName.trim().length() == 0) {
			return mqQueue;
		}
		
		Object queueManagerObject = null;
		String mqObjectClassName = mqObject.getClass().getName();
		
		// The three queue-manager class names are used as they are. Any other object is treated as
		// a queue and its manager is read through getQueueManager, which returns null for objects
		// without that field.
		if (mqObjectClassName.equals("com.ibm.mq.MQQueueManager") || mqObjectClassName.equals("com.ibm.mq.MQSPIQueueManager") || mqObjectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
			queueManagerObject = mqObject;
		} else {
			queueManagerObject = getQueueManager(mqObject);
		}
		
		if (queueManagerObject != null) {
			Class mqQueueManagerClass = queueManagerObject.getClass();
			try {
				if (mqQueueManagerClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
					// The v6 internal queue-manager class uses the v6 accessQueue handle; every
					// other manager class uses the regular one.
					mqQueue = mMQQueueManager6_accessQueue
							.invoke(queueManagerObject, new Object[] { queueName, new Integer(32) });
				} else {
					mqQueue = mMQQueueManager_accessQueue
							.invoke(queueManagerObject, new Object[] { queueName, new Integer(32) });
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "mqQueue " + mqQueue);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return mqQueue;
	}
	
    /**
     * Closes a queue through the v6 or regular close handle, chosen by the queue's class. A null
     * queue does nothing, and a close failure is logged and swallowed, so callers iterating over
     * many queues continue.
     */
    public static void closeQueue(Object mqQueue) {
		final String METHOD_NAME = "closeQueue(mqQueue) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		if (mqQueue != null) {
			try {
				if (mqQueue.getClass().getName().equals(
						"com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
					mMQQueue6_close.invoke(mqQueue);
				} else {
					mMQQueue_close.invoke(mqQueue);
				}
			} catch (Exception e) {
								MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}
	
    /**
     * Closes a producer through the JmsMessageProducerImpl close handle. A null producer is
     * ignored and failures are only logged.
     */
    public static void closeMessageProducer(Object messageProducer) {
		final String METHOD_NAME = "closeMessageProducer(messageProducer) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		if (messageProducer != null) {
			try {
				mJmsMessageProducerImpl_close.invoke(messageProducer);
			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

	/**
	 * ORs 0x400 into the put-message options field, choosing the v6 or regular field handle by the
	 * options object's class. The operation is idempotent: 0x10 becomes 0x410, and 0x410 stays
	 * 0x410.
	 */
	public static void updatePutMessageOptionsContext(
			Object mqPutMessageOptions) {
		final String METHOD_NAME = "updatePutMessageOptionsContext(mqPutMessageOptions) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		try {
			if (mqPutMessageOptions.getClass().getName().equals(
					"com.ibm.msg.client.wmq.v6.base.internal.MQPutMessageOptions")) {
				int options = fMQPutMessageOptions6_options
						.getInt(mqPutMessageOptions);
				fMQPutMessageOptions6_options.setInt(mqPutMessageOptions,
						(options | 0x400));
			} else {
				int options = fMQPutMessageOptions_options
						.getInt(mqPutMessageOptions);
				fMQPutMessageOptions_options.setInt(mqPutMessageOptions,
						(options | 0x400));
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

	/**
	 * Ensures bits 1 and 2 of the record-fields value are set on a put-message options object.
	 * When it has to set them, it also ORs 0x40 into the options. The v6 class uses v6 field
	 * handles and every other class the regular ones.
	 */
	public static void updatePutMessageOptions(Object mqPutMessageOptions) {
		final String METHOD_NAME = "updatePutMessageOptions(mqPutMessageOptions) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		mqPutMessageOptions.getClass();
		try {
			if (mqPutMessageOptions.getClass().getName().equals(
					"com.ibm.msg.client.wmq.v6.base.internal.MQPutMessageOptions")) {
				int recordFields = fMQPutMessageOptions6_recordFields
						.getInt(mqPutMessageOptions);
				int options = fMQPutMessageOptions6_options
						.getInt(mqPutMessageOptions);

				// The update runs only when bit 1 or bit 2 is missing. recordFields 1 with options
				// 0 becomes recordFields 3 with options 0x40. When recordFields already has both
				// bits, for example 3, the options are left as they are even without 0x40.
				if ((recordFields & 1) == 0 || (recordFields & 2) == 0) {
					fMQPutMessageOptions6_recordFields.setInt(
							mqPutMessageOptions,(recordFields | 1 | 2));
					if ((options & 0x40) == 0) {
						fMQPutMessageOptions6_options.setInt(mqPutMessageOptions, (options | 0x40));
					}
				}
			} else {
				int recordFields = fMQPutMessageOptions_recordFields.getInt(mqPutMessageOptions);
				int options = fMQPutMessageOptions_options.getInt(mqPutMessageOptions);

				if ((recordFields & 1) == 0 || (recordFields & 2) == 0) {
					fMQPutMessageOptions_recordFields.setInt(mqPutMessageOptions,(recordFields | 1 | 2));
					if ((options & 0x40) == 0) {
						fMQPutMessageOptions_options.setInt(mqPutMessageOptions, (options | 0x40));
					}
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}

	/**
	 * Returns the queue manager of a distribution list, caching it in an MQDistributionListVO in
	 * distributionListObjects. A cached non-null manager is returned without reflection; otherwise
	 * the list's manager field is read and stored. A null read is stored as well and is re-read on
	 * the next call. The get and put are separate calls on the synchronized map, so two threads
	 * may both read the field.
	 */
	public static Object getDistributionListQueueManager(
			Object mqDistributionList) {
		final String METHOD_NAME = "getDistributionListQueueManager(mqDistributionList) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object qm = null;
		MQDistributionListVO mqDistributionListVO = (MQDistributionListVO) distributionListObjects.get(mqDistributionList);
		if(mqDistributionListVO!=null) {
			qm = mqDistributionListVO.getQueueManager();
		} else {
			mqDistributionListVO = new MQDistributionListVO();
		}
		
		try {
			if (qm == null) {
				qm = fMQDistributionList_mgr.get(mqDistributionList);
				mqDistributionListVO.setQueueManager(qm);
				distributionListObjects.put(mqDistributionList,mqDistributionListVO);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "qm " + qm);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return qm;
	}

	/**
	 * Returns the queue-manager name of a distribution list, using the same cache entry. A null or
	 * blank cached name is resolved through getDistributionListQueueManager and QMRepository, then
	 * stored. When no entry existed, the VO put here replaces the one
	 * getDistributionListQueueManager just stored, so that method reads the manager field again on
	 * its next call for this list.
	 */
	public static String getDistributionListQueueManagerName(
			Object mqDistributionList) {
		final String METHOD_NAME = "getDistributionListQueueManagerName(mqDistributionList) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String qmName = null;

		MQDistributionListVO mqDistributionListVO = (MQDistributionListVO) distributionListObjects.get(mqDistributionList);
		if(mqDistributionListVO!=null) {
			qmName = mqDistributionListVO.getQueueManagerName();
		} else {
			mqDistributionListVO = new MQDistributionListVO();
		}
		
		try {
			if (qmName == null || qmName.trim().length() == 0) {
				Object mqQueueManager = getDistributionListQueueManager(mqDistributionList);
				// getQMName dereferences the QMVO returned by QMRepository; any exception leaves
				// qmName as it was and skips caching.
				qmName = getQMName(mqQueueManager);
				mqDistributionListVO.setQueueManagerName(qmName);
				distributionListObjects.put(mqDistributionList,mqDistributionListVO);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "qmName " + qmName);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return qmName;
	}

	/**
	 * Builds one QueueVO per distribution-list item, in item order, using the list's queue manager
	 * and its name resolved once before the loop. Items on another queue manager, or with a blank
	 * queue name, add null. The list length therefore equals the item count unless an exception
	 * stops the loop early; with no items, or on failure, the list is empty or partial.
	 */
	public static List getDistributionListQueueVOs(Object mqDistributionList) {
		final String METHOD_NAME = "getDistributionListQueueVOs(mqDistributionList) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		List distributionQueueVOs = new ArrayList();
		try {
			Object[] items = getDistributionListItems(mqDistributionList);
			Object distributionListQM = getDistributionListQueueManager(mqDistributionList);
			String distributionListQMName = getDistributionListQueueManagerName(mqDistributionList);

			QueueVO queueVO = null;
			if (items != null && items.length > 0) {
				// Each element comes from getDistributionListItemQueueVO, which returns null for
				// items that are not local; callers must allow null entries.
				for (int i = 0; i < items.length; i++) {
					queueVO = getDistributionListItemQueueVO(mqDistributionList, items[i], distributionListQM,
									distributionListQMName);
					distributionQueueVOs.add(queueVO);
				}
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "distributionQueueVOs " + distributionQueueVOs);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return distributionQueueVOs;

	}

	/**
	 * Returns the list's item array read from its items field, or null when the read fails.
	 */
	public static Object[] getDistributionListItems(Object mqDistributionList) {
		final String METHOD_NAME = "getDistributionListItems(mqDistributionList) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		Object[] items = null;
		try {
			items = (Object[]) fMQDistributionList_items.get(mqDistributionList);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "items " + items);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return items;
	}

	/**
	 * Returns the item's queue name as stored, without trimming; null on failure. The list
	 * argument is not read.
	 */
	public static String getDistributionItemQueueName(Object mqDistributionList, Object mqDistributionListItem) {
		final String METHOD_NAME = "getDistributionItemQueueName(mqDistributionList, mqDistributionListItem) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String queueName = null;
		try {
			queueName = (String) fMQDistributionListItem_queueName
					.get(mqDistributionListItem);

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "queueName " + queueName);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return queueName;

	}

	/**
	 * Returns the item's own queue-manager name when it is non-blank, and otherwise the list's
	 * queue-manager name through the cached lookup. The item value is returned untrimmed.
	 */
	public static String getDistributionItemQueueManagerName(
			Object mqDistributionList, Object mqDistributionListItem) {
		final String METHOD_NAME = "getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		String qmName = null;
		try {
			qmName = (String) fMQDistributionListItem_queueManagerName
					.get(mqDistributionListItem);
			if (qmName == null || qmName.trim().length() == 0) {
				qmName = getDistributionListQueueManagerName(mqDistributionList);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "distributionItemQueueManagerName " + qmName);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return qmName;

	}

	/**
	 * Collects each item's message ID in item order, as the raw object read from the item, not
	 * converted to hex. A null or empty item array gives an empty list.
	 */
	public static List getDistributionListMessageIDs(Object mqDistributionList) {
		final String METHOD_NAME = "getDistributionListMessageIDs(mqDistributionList) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		List messageIDs = new ArrayList();
		Object[] items = getDistributionListItems(mqDistributionList);

		try {

			if (items != null && items.length != 0) {

				Object messageID = null;
				for (int i = 0; i < items.length; i++) {
					messageID = getDistributionItemMessageID(items[i]);
					messageIDs.add(messageID);

				}
			}

		} catch (Exception e) {
			MQPPLog.getLogger()
					.debug(
							kModule,
							CLASS_NAME
									+ METHOD_NAME
									,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "messageIDs " + messageIDs);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return messageIDs;
	}

	/**
	 * Reads the message ID field of a distribution-list item through the MQMessageTracker handle;
	 * null on failure.
	 */
	public static Object getDistributionItemMessageID(
			Object mqDistributionListItem) {

		final String METHOD_NAME = "getDistributionItemMessageID(mqDistributionListItem) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "entry");

		Object messageID = null;
		try {
			messageID = fMQMessageTracker_messageId
					.get(mqDistributionListItem);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME
							+ METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "messageID " + messageID);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "exit");

		return messageID;
	}

	/**
	 * Collects each item's correlation ID in item order, as the raw object, the same way as
	 * getDistributionListMessageIDs; an empty list when there are no items.
	 */
	public static List getDistributionListCorrelationIDs(Object mqDistributionList) {
		final String METHOD_NAME = "getDistributionListCorrelationIDs(mqDistributionList) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "entry");

		List correlationIDs = new ArrayList();
		Object[] items = getDistributionListItems(mqDistributionList);

		try {

			if (items != null && items.length != 0) {

				Object correlationID = null;
				for (int i = 0; i < items.length; i++) {
					correlationID = getDistributionItemCorrelationID(items[i]);
					correlationIDs.add(correlationID);

				}
			}

		} catch (Exception e) {
			MQPPLog.getLogger()
					.debug(
							kModule,
							CLASS_NAME
									+ METHOD_NAME
									,e);
		}

		MQPPLog
				.getLogger()
				.debug(
						kModule,
						CLASS_NAME
								+ METHOD_NAME
								+ "correlationIDs "
								+ correlationIDs);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "exit");

		return correlationIDs;
	}

	/**
	 * Reads the correlation ID field of a distribution-list item through the MQMessageTracker
	 * handle; null on failure.
	 */
	public static Object getDistributionItemCorrelationID(Object mqDistributionListItem) {
		final String METHOD_NAME = "getDistributionItemCorrelationID(mqDistributionListItem) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "entry");

		Object correlationID = null;
		try {
			correlationID = fMQMessageTracker_correlationId.get(mqDistributionListItem);
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "correlationID " + correlationID);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return correlationID;
	}

	/**
	 * Returns a QueueVO for an item only when it targets the list's own queue manager and names a
	 * queue. The QueueVO comes from QueueManagerRepository for the list's queue manager. Any other
	 * item gives null.
	 */
	public static QueueVO getDistributionListItemQueueVO(
			Object mqDistributionList, Object mqDistributionListItem,
			Object distributionListQM,String distributionListQMName) {

		final String METHOD_NAME = "getDistributionListItemQueueVO(mqDistributionList, mqDistributionListItem, distributionListQM, distributionListQMName) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "entry");

		QueueVO distributionItemQueueVO = null;

		try {

			String remoteQMName = getDistributionItemQueueManagerName(mqDistributionList, mqDistributionListItem);

			// The item is local when its manager name is blank or matches the list's name, trimmed
			// and compared without regard to case. With list name "QM1", the item names "qm1 " and
			// "" are local, and "QM2" is not.
			if (remoteQMName == null
					|| remoteQMName.trim().length() == 0
					|| remoteQMName.trim().equalsIgnoreCase(distributionListQMName)) {

				String qName = getDistributionItemQueueName(mqDistributionList, mqDistributionListItem);
				if (qName != null && qName.trim().length() != 0) {
					distributionItemQueueVO = QueueManagerRepository.getQueueVO(distributionListQM, qName);
				}
			}

		} catch (Exception e) {

			MQPPLog
					.getLogger()
					.debug(
							kModule,
							CLASS_NAME
									+ METHOD_NAME
									,e);

		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "distributionItemQueueVO "
						+ distributionItemQueueVO);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME
						+ METHOD_NAME
						+ "exit");

		return distributionItemQueueVO;

	}

	/**
	 * Releases all cached state in order: session producers, then activity queues, then the
	 * distribution-list cache. Each step catches its own exceptions, so a failure in one does not
	 * stop the next.
	 */
	public static void clearAllObjects() {
		final String METHOD_NAME = "clearAllObjects ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		try {
			closeSessionMessageProducers();
			closeActivityQueues();
			clearAllDistributionLists();
		} catch (Exception ex) {
			MQPPLog.getLogger().debug(kModule,ex.getMessage(),ex);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}
	
	/**
	 * Empties the distribution-list cache, so the next lookups read queue managers and names
	 * again.
	 */
	private static void clearAllDistributionLists() {
		final String METHOD_NAME = "clearAllDistributionLists ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		distributionListObjects.clear();

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	
	}
	
	/**
	 * Closes every cached activity queue and empties the map while holding its lock.
	 * putDummyMessage and shouldSetActivityBit wait until this finishes and then reopen queues on
	 * demand. Close failures are swallowed inside closeQueue, so the loop reaches clear.
	 */
	private static void closeActivityQueues() {
		final String METHOD_NAME = "closeActivityQueues ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");
		try {

			synchronized (qmActivityQueues) {
				Collection activityQueues = qmActivityQueues.values();
				Iterator iter = activityQueues.iterator();

				while (iter.hasNext()) {
					closeQueue(iter.next());
				}

				qmActivityQueues.clear();
			}

		} catch (Exception ex) {
			MQPPLog.getLogger().debug(kModule,ex.getMessage(),ex);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}
	
	/**
	 * Closes every cached session producer and empties the map under its lock, so sendDummyMessage
	 * creates a fresh producer on its next call for a session.
	 */
	private static void closeSessionMessageProducers() {
		final String METHOD_NAME = "closeSessionMessageProducers ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		try {
			synchronized (sessionMessageProducers) {
				Collection messageProducers = sessionMessageProducers.values();
				Iterator iter = messageProducers.iterator();

				while (iter.hasNext()) {
					closeMessageProducer(iter.next());
				}

				sessionMessageProducers.clear();
			}
		} catch (Exception ex) {
			MQPPLog.getLogger().debug(kModule,ex.getMessage(),ex);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
	}
	
	/**
	 * Decides whether tracing should mark a message, judged from the activity queue of the
	 * object's queue manager. The queue manager is found from a queue, taken directly, or read
	 * from a distribution list; the activity queue comes from the shared cache or is opened on
	 * demand. The result is true only when current depth is below 60% of maximum depth and puts
	 * are not inhibited; any failure or unmatched class gives false.
	 */
	public static boolean shouldSetActivityBit(Object mqObject) {
		final String METHOD_NAME = "shouldSetActivityBit(mqObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		boolean activityFlag = false;
		Object mqQueueManager = null;
		Object activityQueue = null;
		
		int maxDepth = 0;
		int currentDepth = 0;
		int inhibitPut = 0;
		
		try {
			String objectClassName = mqObject.getClass().getName();
			
			// Only these exact class names are recognized; a v6 internal queue or any subclass
			// leaves mqQueueManager null and the result false.
			if (objectClassName.equals("com.ibm.mq.MQQueue") || objectClassName.equals("com.ibm.mq.MQSPIQueue") || objectClassName.equals("com.ibm.mq.MQDestination")) {
				mqQueueManager = getQueueManager(mqObject);
			} else if (objectClassName.equals("com.ibm.mq.MQQueueManager") || objectClassName.equals("com.ibm.mq.MQSPIQueueManager")) {
				mqQueueManager = mqObject;
			} else if (objectClassName.equals("com.ibm.mq.MQDistributionList")) {
				mqQueueManager = getDistributionListQueueManager(mqObject);
			} 
			
			if (mqQueueManager != null) {
				synchronized (qmActivityQueues) {
					activityQueue = (Object) qmActivityQueues.get(mqQueueManager);
					if(activityQueue == null) {
						// Same open-once-per-queue-manager step as putDummyMessage, with the same
						// option value, so both methods share one opened queue for each queue
						// manager.
						activityQueue = accessQueueOnQueueManager(mqQueueManager, "SYSTEM.ADMIN.ACTIVITY.QUEUE",8240);
						qmActivityQueues.put(mqQueueManager, activityQueue);
					}
				}

				// The regular MQQueue getter handles are used whatever the class of the cached
				// queue. A null queue from a failed open throws here and the result stays false.
				maxDepth = ((Integer) mMQQueue_getMaximumDepth.invoke(activityQueue)).intValue();
				currentDepth = ((Integer) mMQQueue_getCurrentDepth.invoke(activityQueue)).intValue();
				inhibitPut = ((Integer) mMQQueue_getInhibitPut.invoke(activityQueue)).intValue();
				
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								+ "Activity Queue Current Depth: " + currentDepth + " Maximum Depth: " + maxDepth);
				// only trace while the activity queue is below 60% of its depth and puts are allowed
				if (currentDepth < 0.6 * maxDepth 
						&& inhibitPut == 0 ) {
					// With a maximum depth of 5000, the limit is 0.6 × 5000 = 3000. A current
					// depth of 2999 passes and 3000 does not. A maximum depth of 0 never passes,
					// and any non-zero inhibitPut value fails the test.
					activityFlag = true;

				}
			}
		} catch (Exception ex) {
			MQPPLog.getLogger().debug(kModule,ex.getMessage(),ex);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ activityFlag);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return activityFlag;
		
	}

	/**
	 * Returns the int held in the "reason" field of an MQ queue, queue manager or destination, or
	 * 0 on any failure. The class is walked up to the level that declares the field. The field
	 * holds a wrapper object, whose int is read through one of two Pint handles chosen by the
	 * wrapper's class name.
	 */
	public static int getMQReasonCode(Object mqObject) {
		final String METHOD_NAME = "getMQReasonCode(mqObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		int reasonCode = 0;
		try {
			Class mqObjectClass = mqObject.getClass();
			// The two SPI classes step up one level first. Then, when the current class's
			// superclass is MQDestination, the code steps up once more so that getDeclaredField
			// searches MQDestination.
			if (mqObjectClass.getName().equals("com.ibm.mq.MQSPIQueue") || mqObjectClass.getName().equals("com.ibm.mq.MQSPIQueueManager")) {
				mqObjectClass =  mqObjectClass.getSuperclass();
			} 
			if (mqObjectClass.getSuperclass().getName().equals("com.ibm.mq.MQDestination")) {
				mqObjectClass =  mqObjectClass.getSuperclass();
			}
			// getDeclaredField searches only the exact class, hence the walk above. A class that
			// does not declare the field throws NoSuchFieldException and 0 is returned.
			Field fReason = mqObjectClass.getDeclaredField("reason");
			fReason.setAccessible(true);
			Object reasonPint = fReason.get(mqObject);
			// The jmqi Pint class is read through the fPint6_x handle and any other wrapper class
			// through fPint_x.
			if (reasonPint.getClass().getName().equals("com.ibm.mq.jmqi.handles.Pint")) {
				reasonCode = fPint6_x.getInt(reasonPint);
			} else {
				reasonCode = fPint_x.getInt(reasonPint);
			}
		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "reasonCode " + reasonCode);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return reasonCode;
	}
	
	/**
	 * Extracts the reason code from an MQ exception, or from an exception whose direct cause is
	 * one, and returns 0 otherwise. Only one level of cause is checked, so an MQ exception nested
	 * two levels deep gives 0. A null argument throws inside the try and also gives 0.
	 */
	public static int getMQReasonCodeFromException(Exception inputException) {
		final String METHOD_NAME = "getMQReasonCodeFromException(mqObject) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		int reasonCode = 0;
		try {
			Throwable mqe = null;
			// Class.isInstance is true for subclasses as well, so any subclass of the MQ exception
			// class is accepted directly.
			if (CLS_MQException.isInstance(inputException)) {
				mqe = (Throwable) inputException;
			} else {
				mqe = inputException.getCause();
			}
			if (CLS_MQException.isInstance(mqe)) {
				reasonCode = fMQException_reasonCode.getInt(mqe); 
			} 

		} catch (Exception e) {
			MQPPLog.getLogger().debug(
					kModule,
					CLASS_NAME + METHOD_NAME
							,e);
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "reasonCode " + reasonCode);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return reasonCode;
	}
	
    /**
     * Serializes an object with ObjectOutputStream and returns the bytes, or null for null. For a
     * byte array, the output starts with serialization headers and ends with the array contents,
     * which is why callers keep only the tail of its hex form. Serialization failures are thrown
     * to the caller.
     */
    public static byte[] getBytes(Object obj) throws IOException {
    	if(obj == null) {
    		return null;
    	}
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.flush();
        oos.close();
        bos.close();
         
        byte [] data = bos.toByteArray();
        return data;
    }
    
    /**
     * Hex-encodes bytes in upper case, two digits per byte. Masking with 0xFF turns byte -1 into
     * 255, giving "FF", and byte 5 gets a leading zero, giving "05". A null array throws
     * NullPointerException.
     */
    public static String dumpHexId( byte myId[] ) {
    	String msgID = new String();
		char  b;
		for ( int i = 0; i < myId.length; i++ ) {
			b = (char) (myId[i] & 0x00FF);
			if(b<0x10 ) msgID+="0";
			msgID+=Integer.toHexString(b).toUpperCase();
		}
		return msgID;
    }

	/**
	 * Hex-encodes bytes two digits per byte and upper-cases the result; a null array returns null.
	 * Masking each nibble with 0xf undoes sign extension: byte 0xAB (-85) gives (b >> 4) & 0xf =
	 * 10 and b & 0xf = 11, written as "AB". A 24-byte array yields 48 characters.
	 */
	public static String getHexId(byte[] bytes) {
		if (bytes == null)
			return null;
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return new String(sb).toUpperCase();
	}
	
	/**
	 * Subtracts the local zone offset and daylight-saving offset, both taken from a calendar set
	 * to the current time, not to putTime. With a +1 hour zone (3600000 ms) and no daylight
	 * saving, 1000000000000 becomes 999996400000. The result is returned as epoch milliseconds.
	 */
	public static long convertTimeinMillisToGMT(long putTime){
		Calendar cal1 = new GregorianCalendar();
		cal1.setTimeInMillis(putTime - cal1.get(Calendar.ZONE_OFFSET) - cal1.get(Calendar.DST_OFFSET));
		return cal1.getTimeInMillis();
	}
	
	/**
	 * Attaches the message ID and correlation ID to the agent's current trace as extra parameters
	 * named "Cor" plus the ID, each with the same fixed value. Null, blank and 48-zero IDs are
	 * skipped. A correlation ID equal to the message ID, ignoring case, is skipped, so "ABC" and
	 * "abc" add one parameter. Failures are logged only.
	 */
	public static void addToCorrelation(IAgent agent,String messageID,String correlationID) {
		try {
			if (null != messageID && messageID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(messageID)) {
				MQPPLog.getLogger().debug(
									kModule,
									"Adding messageID "+ messageID+" to transaction trace");
				agent.IAgent_getComponentTracer().addExtraParameter("Cor"+messageID, "IScopeMQID");
			}
			// The case-insensitive comparison means a correlation ID copied from the message ID,
			// as in the dummy messages built above, is not added twice.
			if (null != correlationID && correlationID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(correlationID) && !correlationID.equalsIgnoreCase(messageID)) {
				MQPPLog.getLogger().debug(
									kModule,
									"Adding correlationID "+ correlationID+" to transaction trace");
				agent.IAgent_getComponentTracer().addExtraParameter("Cor"+correlationID, "IScopeMQID");
			}
		}
		catch(Exception e) {
			MQPPLog.getLogger().debug(
									kModule,
									e.getMessage(),e);
		}
	}
	
	/**
	 * Defers the same correlation parameters until the invocation data asks for them. The callback
	 * registered here captures the three values and writes them into the map it is handed, through
	 * populateCorrelationID. Setting a new callback on the same InvocationData replaces this one
	 * only if the setter does so.
	 */
	public static void addToCorrelation(final IAgent agent,final String messageID, final String correlationID, InvocationData invocationData) {
		invocationData.setParameterCallback(new IInvocationDataParameterCallback() {
			public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map extraParamsMap) {
				populateCorrelationID(agent, messageID, correlationID, extraParamsMap);
			}
		});
	}
	
	/**
	 * Map-based twin of addToCorrelation: the same skip rules (null, blank, 48 zeros, correlation
	 * ID equal to message ID ignoring case), but the entries go into extraParamsMap instead of
	 * through the agent's tracer. The agent argument is not read here.
	 */
	public static void populateCorrelationID(IAgent agent,String messageID,String correlationID, Map<String, String> extraParamsMap) {
		try {
			if (null != messageID && messageID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(messageID)) {
				MQPPLog.getLogger().debug(kModule,"Adding messageID "+ messageID+" to transaction trace");
				extraParamsMap.put("Cor"+messageID, "IScopeMQID");
			}
			if (null != correlationID && correlationID.trim().length() != 0 && !"000000000000000000000000000000000000000000000000".equals(correlationID) && !correlationID.equalsIgnoreCase(messageID)) {
				MQPPLog.getLogger().debug(kModule,"Adding correlationID "+ correlationID+" to transaction trace");
				extraParamsMap.put("Cor"+correlationID, "IScopeMQID");
			}
		}
		catch(Exception e) {
			MQPPLog.getLogger().debug(kModule,e.getMessage(),e);
		}
	}
	
	 /**
     * Tests whether the queue matches the exclusion pattern configured for the
     * given queue manager.
     * 
     * @param qmName
     *            Queue Manager Name 
     * @param queueName
     *            Queue Name 
     * @return
     *             true if the queue is to be excluded
     */
	public static boolean shouldExcludeQueue(String qmName, String queueName) {

		// False is the answer for blank input, for queue managers without a configured pattern,
		// and whenever the lookup or match throws.
		boolean shouldExcludeList = false;

		try {

			// Both names must be non-blank; an empty queue-manager or queue name is never
			// excluded.
			if (qmName == null || qmName.trim().length() == 0 || queueName == null || queueName.trim().length() == 0) {
				return shouldExcludeList;
			}

			// The pattern table is keyed by the trimmed queue-manager name, so " QM1 " finds the
			// entry stored under "QM1" (exact case).
			Pattern queueRegexPattern = (Pattern) TraceProperties.excludeQMQueuesRegexMap.get(qmName.trim());

			if (queueRegexPattern == null) {
				return shouldExcludeList;
			}

			// matches requires the whole trimmed queue name to fit the pattern. With pattern
			// APP\..*, "APP.IN" is excluded and "XAPP.IN" is not.
			Matcher matcher = queueRegexPattern.matcher(queueName.trim());
			shouldExcludeList = matcher.matches();

		} catch (Exception e) {
			MQPPLog.getLogger().debug(kModule, e.getMessage(),e);
		}

		return shouldExcludeList;
	}
	
	/**
	 * Returns the message-type value from an MQ message, or -1 when the message is null, its class
	 * matches none of the four normalized names, or reflection fails. Normalization and branch
	 * choice follow getMQCorrelationID.
	 */
	public static int getMQMessageType(Object mqMessage) {
		final String METHOD_NAME = "getMQMessageType(mqMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		int messageType = -1;

		if (mqMessage != null) {
			Class mqMessageClass = mqMessage.getClass();
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals(
							"com.ibm.mq.MQMsg2")
					|| mqMessageClass
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
					|| mqMessageClass
							.getSuperclass()
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqMessageClass = mqMessageClass.getSuperclass();
			}

			try {
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
					messageType = ((Integer) mMQMsg2_getMessageType
							.invoke(mqMessage)).intValue();
				} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
					// Field.get boxes the int field into an Integer, which is why the result is
					// cast and unboxed, unlike the getInt calls used elsewhere.
					messageType = ((Integer) fMQMD_messageType.get(mqMessage))
							.intValue();
				} else if (mqMessageClass
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					messageType = ((Integer) mMQMsg26_getMessageType
							.invoke(mqMessage)).intValue();
				} else if (mqMessageClass
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
					messageType = ((Integer) fMQMD6_messageType
							.get(mqMessage)).intValue();
				}

			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ messageType);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return messageType;
	}
	
	/**
	 * Returns the feedback value from an MQ message, with the same class normalization and four
	 * branches as getMQMessageType. A null message, an unmatched class or a failure gives 0.
	 */
	public static int getMQMessageFeedback(Object mqMessage) {
		final String METHOD_NAME = "getMQMessageFeedback(mqMessage) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		int feedback = 0;

		if (mqMessage != null) {
			Class mqMessageClass = mqMessage.getClass();
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals(
							"com.ibm.mq.MQMsg2")
					|| mqMessageClass
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
					|| mqMessageClass
							.getSuperclass()
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqMessageClass = mqMessageClass.getSuperclass();
			}

			try {
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
					feedback = ((Integer) mMQMsg2_getFeedback
							.invoke(mqMessage)).intValue();
				} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
					feedback = ((Integer) fMQMD_feedback.get(mqMessage))
							.intValue();
				} else if (mqMessageClass
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					feedback = ((Integer) mMQMsg26_getFeedback
							.invoke(mqMessage)).intValue();
				} else if (mqMessageClass
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
					feedback = ((Integer) fMQMD6_feedback.get(mqMessage))
							.intValue();
				}

			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ feedback);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

		return feedback;

	}

	/**
	 * Writes a new feedback value into an MQ message through the setter for MQMsg2 classes or the
	 * field for MQMD classes, regular or v6. A null message or an unmatched class changes nothing,
	 * and failures are logged only.
	 */
	public static void setMQMessageFeedback(Object mqMessage, int newFeedback) {
		final String METHOD_NAME = "setMQMessageFeedback(mqMessage,newFeedback) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");

		if (mqMessage != null) {
			Class mqMessageClass = mqMessage.getClass();
			if (mqMessageClass.getName().equals("com.ibm.mq.MQMessage")
					|| mqMessageClass.getSuperclass().getName().equals(
							"com.ibm.mq.MQMsg2")
					|| mqMessageClass
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMessage")
					|| mqMessageClass
							.getSuperclass()
							.getName()
							.equals(
									"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
				mqMessageClass = mqMessageClass.getSuperclass();
			}

			try {
				if (mqMessageClass.getName().equals("com.ibm.mq.MQMsg2")) {
					mMQMsg2_setFeedback.invoke(mqMessage, new Integer(
							newFeedback));
				} else if (mqMessageClass.getName().equals("com.ibm.mq.MQMD")) {
					// Field.set unboxes the Integer into the int field; a type mismatch would
					// raise IllegalArgumentException, which is caught below.
					fMQMD_feedback.set(mqMessage, new Integer(newFeedback));
				} else if (mqMessageClass
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMsg2")) {
					mMQMsg26_setFeedback.invoke(mqMessage, new Integer(
							newFeedback));
				} else if (mqMessageClass
						.getName()
						.equals(
								"com.ibm.msg.client.wmq.v6.base.internal.MQMD")) {
					fMQMD6_feedback.set(mqMessage, new Integer(newFeedback));
				}

			} catch (Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

	}
	
	/**
	 * Returns a named int property of a JMS message, or 0 when the message is null, the name is
	 * null or empty, the property cannot be read, or the getter returns null. The getter is chosen
	 * with the same three tiers as getJMSCorrelationID.
	 */
	public static int getJMSMessageIntProperty(Object jmsMessage,String propertyName) {
		final String METHOD_NAME = "getJMSMessageIntProperty(jmsMessage,propertyName) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");
		
		int propertyValue = 0;
		Integer propertyInteger = null;
		
		if (jmsMessage != null && propertyName != null && propertyName.length() != 0) {
			try {
				Class jmsMessageClass = jmsMessage.getClass();
				
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				Class jmsMessageSuper2Class = jmsMessageClass.getSuperclass().getSuperclass();
				String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

				if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
					try {
						propertyInteger = (Integer) mJMSMessage_getIntProperty.invoke(jmsMessage, propertyName);
					} catch (Exception e) {
//						property not available, the default value is returned
					}
				} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					try {
						propertyInteger = (Integer) mJmsMessageImpl_getIntProperty.invoke(jmsMessage, propertyName);
					} catch (Exception e) {
//						property not available, the default value is returned
					}
				} else {
					// The by-name lookup sits outside the inner try, so a class without
					// getIntProperty(String) reaches the outer catch and is logged, while a
					// failing read inside is silently ignored.
					Method mMessage_getIntProperty = jmsMessageClass.getMethod("getIntProperty", new Class[]{String.class});
					try {
						propertyInteger = (Integer) mMessage_getIntProperty.invoke(jmsMessage, propertyName);
					} catch (Exception e) {
//						property not available, the default value is returned
					}
				}
			} catch(Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}
		// A null Integer, left over from any swallowed failure, maps to 0, so callers cannot tell
		// a missing property from a stored 0.
		if(propertyInteger!=null)
			propertyValue = propertyInteger.intValue();

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ propertyName +"=" +propertyValue);
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");
		return propertyValue;
	}
	
	/**
	 * Writes a named int property on a JMS message through the same three-tier setter choice. A
	 * null message or a null or empty name does nothing, and failures are logged only.
	 */
	public static void setJMSMessageIntProperty(Object jmsMessage, String propertyName, int propertyValue) {
		final String METHOD_NAME = "setJMSMessageFeedback(jmsMessage,propertyName,propertyValue) ";
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "entry");
		
		if (jmsMessage != null && propertyName != null && propertyName.length() != 0) {
			try {
				Class jmsMessageClass = jmsMessage.getClass();
				
				String jmsMessageClassName = jmsMessageClass.getName();
				String jmsMessageSuperClassName = jmsMessageClass.getSuperclass().getName();
				Class jmsMessageSuper2Class = jmsMessageClass.getSuperclass().getSuperclass();
				String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

				if (jmsMessageClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") ||
					jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {
					mJMSMessage_setIntProperty.invoke(jmsMessage, propertyName, new Integer(propertyValue));
				} else if (jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
						jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
					mJmsMessageImpl_setIntProperty.invoke(jmsMessage, propertyName, new Integer(propertyValue));
				} else {
					Method mMessage_setIntProperty = jmsMessageClass.getMethod("setIntProperty", new Class[]{String.class,int.class});
					mMessage_setIntProperty.invoke(jmsMessage, propertyName, new Integer(propertyValue));
				}
			} catch(Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}
		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME
						+ "exit");

	}
	
	/**
	 * Tests a single bit of a get-message options object. The options are read through the v6 or
	 * regular field handle, chosen by class name. A null argument or a read failure gives false.
	 */
	public static boolean isGMOSetToForcePropsInRFH2(Object mqGetMessageOptions) {
		final String METHOD_NAME = "isGMOSetToForcePropsInRFH2(mqGetMessageOptions) ";
		
		boolean isGMOSetToForcePropsInRFH2 = false;
		int gmoOptions = 0;

		if (mqGetMessageOptions != null) {
			try {
				if(mqGetMessageOptions.getClass().getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQGetMessageOptions")) {
					gmoOptions = fMQGetMessageOptions6_options.getInt(mqGetMessageOptions);
				} else {
					gmoOptions = fMQGetMessageOptions_options.getInt(mqGetMessageOptions);
				}
				// The mask and the compared value are the same number (0x2000000 equals 33554432),
				// so this is a plain single-bit test. Options 0x2000001 give true and 0x1000000
				// gives false.
				if((gmoOptions & 0x2000000)==33554432) {
					isGMOSetToForcePropsInRFH2 = true;
				}
			} catch(Exception e) {
				MQPPLog.getLogger().debug(
						kModule,
						CLASS_NAME + METHOD_NAME
								,e);
			}
		}

		MQPPLog.getLogger().debug(
				kModule,
				CLASS_NAME + METHOD_NAME + "isGMOSetToForcePropsInRFH2 " +isGMOSetToForcePropsInRFH2);
		return isGMOSetToForcePropsInRFH2;
	}
	
	 /**
	 * Reads the SOAP correlation ID from the user properties of an RFH2 message.
	 *
	 * @param rfh2Message the RFH2 message
	 * @return the SOAP correlation ID, or null if it is not found
	 */		
	public static String getRFH2MessageCorrelationProperty(Object rfh2Message) {
		final String METHOD_NAME = "getRFH2MessageCorrelationProperty(rfh2Message) ";
		String soapCorrelationID = null;	
		// Only objects of exactly the RFH2Message class are read; anything else, or null, returns
		// null.
		if(rfh2Message != null && rfh2Message.getClass().getName().equals("com.ibm.mq.soap.transport.jms.RFH2Message")) {
			try {
				// Both handles are resolved from the first message seen and kept in inherited
				// statics for later calls.
				if(mRFH2Message_get == null) {
					mRFH2Message_get = rfh2Message.getClass().getMethod("get");
				}
				if(fRFH2Message_usrBuff == null) {
					fRFH2Message_usrBuff = MQClassLoaderUtil.accessible(rfh2Message.getClass().getDeclaredField("usrBuff"));
				}
				
				// get() is invoked before usrBuff is read, and its return value is discarded, so
				// only its effect on the message matters. Because the finally block resets the
				// data offset whatever happens, the message's read position is restored.
				mRFH2Message_get.invoke(rfh2Message);
				Object rfh2UserProperties = fRFH2Message_usrBuff.get(rfh2Message);
				if(rfh2UserProperties!=null) {
					// The ID is the text between the first '>' after the opening tag and the
					// closing tag. From "<usr><CorIDForSOAPInvocation
					// dt='string'>ABC</CorIDForSOAPInvocation></usr>", the result is "ABC". When
					// the opening tag is found but the closing tag is not, lastPos is -1 and
					// substring throws, so null is returned after logging.
					int startPos = rfh2UserProperties.toString().indexOf("<CorIDForSOAPInvocation");
					if(startPos != -1) {
						int startPos2 = rfh2UserProperties.toString().indexOf(">",startPos);
						int lastPos = rfh2UserProperties.toString().indexOf("</CorIDForSOAPInvocation>");
						soapCorrelationID = rfh2UserProperties.toString().substring((startPos2+1),lastPos);
					}
				}
			} catch (Exception e) {
				MQPPLog.getLogger().debug(kModule,CLASS_NAME + METHOD_NAME ,e);
			} finally {
				try {
					// reset the data offset of the RFH2 message to 0 after reading it
					mMQMessage_setDataOffset.invoke(rfh2Message,new Integer(0));
				} catch (Exception ex) {
					MQPPLog.getLogger().debug(kModule,CLASS_NAME + METHOD_NAME ,ex);
				}
			}
		}
		MQPPLog.getLogger().debug(kModule,CLASS_NAME + METHOD_NAME + "soapCorrelationID "+soapCorrelationID);
		
		return soapCorrelationID;
		
	}
	
}
