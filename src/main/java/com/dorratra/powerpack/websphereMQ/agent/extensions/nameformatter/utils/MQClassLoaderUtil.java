/*
 * Resolves, once, reflective handles to MQ and JMS client classes, their public and private
 * methods and their fields through a caller-supplied class loader, and keeps them in public static
 * fields so other code can call into those libraries without compiling against them. initialize
 * drives the work: it first loads the core com.ibm.mq classes and members, where any exception
 * makes the whole call return false, then runs four optional loaders in a fixed order, each
 * catching and logging its own exceptions. Later loaders reuse Class handles set by earlier steps,
 * so the order matters. A handle whose lookup failed, or came after a failed lookup in the same
 * loader, stays null, so users of optional handles must test for null.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MQClassConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This abstract class is to be responsible to manage MQ & JMS class loading (including MQ7 and MQ6 classes
 * & jms classes) and organise it.
 *
 */
public abstract class MQClassLoaderUtil implements MQClassConstants {

	/**
	 * Prefix for every log line; each loader appends its own signature to build METHOD_NAME, e.g.
	 * "MQClassLoaderUtil.initialize(ClassLoader) ".
	 */
	private static final String CLASS_NAME = "MQClassLoaderUtil.";
	/**
	 * Core com.ibm.mq class handles, all set in initialize's first block; if any one cannot be
	 * loaded, initialize returns false and the handles assigned before it keep their values.
	 */
	public static Class CLS_MQEnvironment = null;
	public static Class CLS_MQMsg2 = null;
	public static Class CLS_MQMD = null;
	public static Class CLS_MQMessage = null;
	public static Class CLS_MQPutMessageOptions = null;
	public static Class CLS_MQGetMessageOptions = null;
	public static Class CLS_MQManagedObject = null;
	public static Class CLS_MQQueueManager = null;
	public static Class CLS_MQQueue = null;

	public static Class CLS_MQDistributionList = null;
	public static Class CLS_MQDistributionListItem = null;
	public static Class CLS_MQMessageTracker = null;
	public static Class CLS_Pint = null;

	/**
	 * Counterparts of the classes above taken from the v6 internal package, plus CLS_Pint6 from
	 * the jmqi handles package; only loadMQ6Internal sets them, and they stay null from the point
	 * where that loader fails.
	 */
	public static Class CLS_MQMsg26 = null;
	public static Class CLS_MQMD6 = null;
	public static Class CLS_MQMessage6 = null;
	public static Class CLS_MQPutMessageOptions6 = null;
	public static Class CLS_MQGetMessageOptions6 = null;
	public static Class CLS_MQManagedObject6 = null;
	public static Class CLS_MQQueueManager6 = null;
	public static Class CLS_MQQueue6 = null;

	/**
	 * CLS_MQException is loaded by the core block of initialize from com.ibm.mq, so its absence
	 * fails initialization; CLS_Pint6 on the next line belongs to loadMQ6Internal instead.
	 */
	public static Class CLS_MQException = null;
	public static Class CLS_Pint6 = null;

	/**
	 * CLS_Message, CLS_JMSMessage and CLS_Destination are set by loadJMSClasses; every other
	 * handle in this group is set by loadMQJMSClasses, which uses those three as parameter types
	 * or owners of members.
	 */
	public static Class CLS_Message = null;													// javax.jms.Message
	public static Class CLS_JMSMessage = null; 												// com.ibm.jms.JMSMessage
	public static Class CLS_Destination = null;											// javax.jms.Destination
	public static Class CLS_JmsDestinationImpl = null;					// com.ibm.msg.client.jms.admin.JmsDestinationImpl
	public static Class CLS_JmsMessageImpl = null;								// com.ibm.msg.client.jms.internal.JmsMessageImpl
	public static Class CLS_JmsTextMessageImpl = null;					// com.ibm.msg.client.jms.internal.JmsTextMessageImpl
	public static Class CLS_JmsPropertyContextImpl =null;				// com.ibm.msg.client.jms.internal.JmsPropertyContextImpl
	public static Class CLS_JmsSessionImpl = null;								// com.ibm.msg.client.jms.internal.JmsSessionImpl
	public static Class CLS_JmsMessageProducerImpl = null;// com.ibm.msg.client.jms.internal.JmsMessageProducerImpl
	public static Class CLS_JmsQueueSenderImpl = null;					// com.ibm.msg.client.jms.internal.JmsQueueSenderImpl
	public static Class CLS_JmsTopicPublisherImpl = null;				// com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl
	public static Class CLS_jmsMQMessageProducer = null;				// com.ibm.mq.jms.MQMessageProducer
	public static Class CLS_JmsMessageConsumerImpl = null;// com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl
	public static Class CLS_JmsQueueReceiverImpl = null;					// com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl
	public static Class CLS_JmsTopicSubscriberImpl = null;				// com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl
	public static Class CLS_jmsMQMessageConsumer = null;				// com.ibm.mq.jms.MQMessageConsumer
	/**
	 * The $ in these names mirrors the binary name of a nested class, which is the form
	 * Class.forName expects for inner classes.
	 */
	public static Class CLS_jmsMQMessageConsumer$FacadeMessageListener = null;			// com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener
	public static Class CLS_jmsMQSession$FacadeMessageListener = null;			// com.ibm.mq.jms.MQSession$FacadeMessageListener

	/**
	 * Method handles on the core MQ classes, found with getMethod, so each is a public method that
	 * may be inherited. The three MQMessage property handles are filled by loadMQ7Classes rather
	 * than the core block and stay null when that loader fails.
	 */
	public static Method mMQManagedObject_getAttributeString = null;
	public static Method mMQManagedObject_close = null;
	public static Method mMQMessage_writeString = null;
	public static Method mMQMessage_getStringProperty = null;
	public static Method mMQMessage_setStringProperty = null;
	public static Method mMQMessage_deleteProperty = null;
	public static Method mMQMessage_setDataOffset = null;
	public static Method mMQMsg2_getMessageId = null;
	public static Method mMQMsg2_getCorrelationId = null;
	public static Method mMQMsg2_getReplyToQueueName = null;
	public static Method mMQMsg2_setReplyToQueueName = null;
	public static Method mMQMsg2_getReport = null;
	public static Method mMQMsg2_setReport = null;
	public static Method mMQMsg2_getUserId = null;
	public static Method mMQMsg2_setUserId = null;
	public static Method mMQMsg2_getPersistence = null;
	public static Method mMQMsg2_getPriority = null;
	public static Method mMQMsg2_getExpiry = null;
	public static Method mMQMsg2_getPutTimeMillis = null;
	public static Method mMQMsg2_getFeedback = null;
	public static Method mMQMsg2_setFeedback = null;
	public static Method mMQMsg2_getMessageType = null;
	public static Method mMQQueueManager_accessQueue = null;
	public static Method mMQQueue_getDefinitionType = null;
	public static Method mMQQueue_getQueueType = null;

	public static Method mMQQueue_put = null;
	public static Method mMQQueue_close = null;
	public static Method mMQQueue_getMaximumDepth = null;
	public static Method mMQQueue_getCurrentDepth = null;
	public static Method mMQQueue_getInhibitPut = null;

	/**
	 * Method handles on the v6 internal classes, filled only by loadMQ6Internal in the order they
	 * are declared here.
	 */
	public static Method mMQManagedObject6_getAttributeString = null;
	public static Method mMQManagedObject6_close = null;
	public static Method mMQMessage6_writeString = null;

	public static Method mMQMsg26_getMessageId = null;
	public static Method mMQMsg26_getCorrelationId = null;
	public static Method mMQMsg26_getReplyToQueueName = null;
	public static Method mMQMsg26_setReplyToQueueName = null;

	public static Method mMQMsg26_getReport = null;
	public static Method mMQMsg26_setReport = null;
	public static Method mMQMsg26_getUserId = null;
	public static Method mMQMsg26_setUserId = null;
	public static Method mMQMsg26_getPersistence = null;
	public static Method mMQMsg26_getPriority = null;
	public static Method mMQMsg26_getExpiry = null;
	public static Method mMQMsg26_getPutTimeMillis = null;
	public static Method mMQMsg26_getFeedback = null;
	public static Method mMQMsg26_setFeedback = null;
	public static Method mMQMsg26_getMessageType = null;
	public static Method mMQQueueManager6_accessQueue = null;
	public static Method mMQQueue6_getDefinitionType = null;
	public static Method mMQQueue6_getQueueType = null;
	public static Method mMQQueue6_put = null;
	public static Method mMQQueue6_close = null;
	public static Method mMQQueue6_getMaximumDepth = null;
	public static Method mMQQueue6_getCurrentDepth = null;
	public static Method mMQQueue6_getInhibitPut = null;

	public static Method mRFH2Message_get = null;

	/**
	 * Filled by loadMQJMSClasses; getName is found with getDeclaredMethod and made accessible, so
	 * it may be non-public but must be declared on JmsDestinationImpl itself, while getQueueName
	 * must be public.
	 */
	public static Method mJmsDestinationImpl_getName = null;	    // com.ibm.msg.client.jms.admin.JmsDestinationImpl.getName()
	public static Method mJmsDestinationImpl_getQueueName = null;							// com.ibm.msg.client.jms.admin.JmsDestinationImpl.getQueueName()

	/**
	 * Filled by loadJMSClasses in exactly this order, so a method missing from JMSMessage leaves
	 * its own handle and every later handle in this group null.
	 */
	public static Method mJMSMessage_getJMSMessageID = null;								// com.ibm.jms.JMSMessage.getJMSMessageID();
	public static Method mJMSMessage_setJMSMessageID = null;								// com.ibm.jms.JMSMessage.setJMSMessageID(String);
	public static Method mJMSMessage_getJMSCorrelationID = null;						// com.ibm.jms.JMSMessage.getJMSCorrelationID();
	public static Method mJMSMessage_setJMSCorrelationID = null;						// com.ibm.jms.JMSMessage.setJMSCorrelationID(String);
	public static Method mJMSMessage_getJMSDeliveryMode = null;							// com.ibm.jms.JMSMessage.getJMSDeliveryMode();
	public static Method mJMSMessage_setJMSDeliveryMode = null;							// com.ibm.jms.JMSMessage.setJMSDeliveryMode(int);
	public static Method mJMSMessage_getJMSPriority = null;									// com.ibm.jms.JMSMessage.getJMSPriority();
	public static Method mJMSMessage_setJMSPriority = null;									// com.ibm.jms.JMSMessage.setJMSPriority(int);
	public static Method mJMSMessage_getJMSExpiration = null;								// com.ibm.jms.JMSMessage.getJMSExpiration();
	public static Method mJMSMessage_setJMSExpiration = null;								// com.ibm.jms.JMSMessage.setJMSExpiration(long);
	public static Method mJMSMessage_getJMSTimestamp = null;								// com.ibm.jms.JMSMessage.getJMSTimestamp();
	public static Method mJMSMessage_setJMSTimestamp = null;								// com.ibm.jms.JMSMessage.setJMSTimestamp(long);
	public static Method mJMSMessage_getIntProperty = null;									// com.ibm.jms.JMSMessage.getIntProperty(String);
	public static Method mJMSMessage_setIntProperty = null;									// com.ibm.jms.JMSMessage.setIntProperty(String, int);
	public static Method mJMSMessage_getStringProperty = null;							// com.ibm.jms.JMSMessage.getStringProperty(String);
	public static Method mJMSMessage_setStringProperty = null;							// com.ibm.jms.JMSMessage.setStringProperty(String,String);
	public static Method mJMSMessage_getJMSReplyTo = null;									// com.ibm.jms.JMSMessage.getJMSReplyTo();
	public static Method mJMSMessage_setJMSReplyTo = null;									// com.ibm.jms.JMSMessage.setJMSReplyTo(Destination);

	/**
	 * The same operations as the JMSMessage group, looked up on JmsMessageImpl by
	 * loadMQJMSClasses; setJMSReplyTo is matched with CLS_Destination from loadJMSClasses as its
	 * parameter type.
	 */
	public static Method mJmsMessageImpl_getJMSMessageID = null;  // com.ibm.msg.client.jms.internal.JmsMessageImpl.getJMSMessageID();
	public static Method mJmsMessageImpl_setJMSMessageID = null;	// com.ibm.msg.client.jms.internal.JmsMessageImpl.setJMSMessageID(String);
	public static Method mJmsMessageImpl_getJMSCorrelationID = null; // com.ibm.msg.client.jms.internal.JmsMessageImpl.getJMSCorrelationID();
	public static Method mJmsMessageImpl_setJMSCorrelationID = null; // com.ibm.msg.client.jms.internal.JmsMessageImpl.setJMSCorrelationID(String);
	public static Method mJmsMessageImpl_getJMSDeliveryMode = null;  // com.ibm.msg.client.jms.internal.JmsMessageImpl.getJMSDeliveryMode();
	public static Method mJmsMessageImpl_setJMSDeliveryMode = null;	 // com.ibm.msg.client.jms.internal.JmsMessageImpl.setJMSDeliveryMode(int);
	public static Method mJmsMessageImpl_getJMSPriority = null;			 // com.ibm.msg.client.jms.internal.JmsMessageImpl.getJMSPriority();
	public static Method mJmsMessageImpl_setJMSPriority = null;				// com.ibm.msg.client.jms.internal.JmsMessageImpl.setJMSPriority(int);
	public static Method mJmsMessageImpl_getJMSExpiration = null;		  // com.ibm.msg.client.jms.internal.JmsMessageImpl.getJMSExpiration();
	public static Method mJmsMessageImpl_setJMSExpiration = null;				 // com.ibm.msg.client.jms.internal.JmsMessageImpl.setJMSExpiration(long);
	public static Method mJmsMessageImpl_getJMSTimestamp = null;				// com.ibm.msg.client.jms.internal.JmsMessageImpl.getJMSTimestamp();
	public static Method mJmsMessageImpl_setJMSTimestamp = null;					// com.ibm.msg.client.jms.internal.JmsMessageImpl.setJMSTimestamp(long);
	public static Method mJmsMessageImpl_getIntProperty = null;						// com.ibm.msg.client.jms.internal.JmsMessageImpl.getIntProperty(String);
	public static Method mJmsMessageImpl_setIntProperty = null;						// com.ibm.msg.client.jms.internal.JmsMessageImpl.setIntProperty(String, int);
	public static Method mJmsMessageImpl_getStringProperty = null;   		  // com.ibm.msg.client.jms.internal.JmsMessageImpl.getStringProperty(String);
	public static Method mJmsMessageImpl_setStringProperty = null;				// com.ibm.msg.client.jms.internal.JmsMessageImpl.setStringProperty(String, String);
	public static Method mJmsMessageImpl_getJMSReplyTo = null; 					 // com.ibm.msg.client.jms.internal.JmsMessageImpl.getJMSReplyTo();
	public static Method mJmsMessageImpl_setJMSReplyTo = null;					// com.ibm.msg.client.jms.internal.JmsMessageImpl.setJMSReplyTo(Destination);

	/**
	 * setText and the boolean property pair are public methods resolved in loadMQJMSClasses right
	 * after the JmsMessageImpl group.
	 */
	public static Method mJmsTextMessageImpl_setText = null;		     // com.ibm.msg.client.jms.internal.JmsTextMessageImpl.setText(String);
	public static Method mJmsPropertyContextImpl_getBooleanProperty = null; // com.ibm.msg.client.jms.internal.JmsPropertyContextImpl.getBooleanProperty(String);
	public static Method mJmsPropertyContextImpl_setBooleanProperty = null; // com.ibm.msg.client.jms.internal.JmsPropertyContextImpl.setBooleanProperty(String,boolean);

  /**
   * Session and producer handles; createProducer and send are matched against CLS_Destination and
   * CLS_Message, so their lookups depend on loadJMSClasses having loaded those classes first.
   */
  public static Method mJmsSessionImpl_createQueue = null;        // com.ibm.msg.client.jms.internal.JmsSessionImpl.createQueue(String);
  public static Method mJmsSessionImpl_createProducer = null;     // com.ibm.msg.client.jms.internal.JmsSessionImpl.createProducer(Destination);
  public static Method mJmsSessionImpl_createTextMessage = null;  // com.ibm.msg.client.jms.internal.JmsSessionImpl.createTextMessage();
  public static Method mJmsMessageProducerImpl_send = null;       // com.ibm.msg.client.jms.internal.JmsMessageProducerImpl.send(Message,deliveryMode,priority,timeToLive);
  public static Method mJmsMessageProducerImpl_close = null;       // com.ibm.msg.client.jms.internal.JmsMessageProducerImpl.close();

	/**
	 * Field handles on the core MQ classes. Most are public fields found with getField;
	 * fMQQueue_mgr and the two fMQDistributionList handles are declared fields made accessible
	 * through accessible().
	 */
	public static Field fMQEnvironment_hostname = null;
	public static Field fMQMD_correlationId = null;
	public static Field fMQMD_messageId = null;
	public static Field fMQMD_replyToQueueName = null;
	public static Field fMQMD_report = null;
	public static Field fMQMD_persistence = null;
	public static Field fMQMD_priority = null;
	public static Field fMQMD_userId = null;
	public static Field fMQMD_expiry = null;
	public static Field fMQMD_putDateTime = null;
	public static Field fMQMD_format = null;
	public static Field fMQMD_feedback = null;
  public static Field fMQMD_messageType = null;
	public static Field fMQManagedObject_openOptions = null;
	public static Field fMQManagedObject_name = null;
	public static Field fMQQueue_mgr = null;
	public static Field fMQGetMessageOptions_options = null;
	public static Field fMQPutMessageOptions_options = null;
	public static Field fMQPutMessageOptions_recordFields = null;
	public static Field fMQDistributionList_mgr = null;
	public static Field fMQDistributionList_items = null;
	public static Field fMQDistributionListItem_queueName = null;
	public static Field fMQDistributionListItem_queueManagerName = null;
	public static Field fMQMessageTracker_messageId = null;
	public static Field fMQMessageTracker_correlationId = null;
	public static Field fPint_x = null;

	/**
	 * v6 counterparts of the MQMD fields above, filled only by loadMQ6Internal.
	 */
	public static Field fMQMD6_correlationId = null;
	public static Field fMQMD6_messageId = null;
	public static Field fMQMD6_replyToQueueName = null;
	public static Field fMQMD6_report = null;
	public static Field fMQMD6_persistence = null;
	public static Field fMQMD6_priority = null;
	public static Field fMQMD6_userId = null;
	public static Field fMQMD6_expiry = null;
	public static Field fMQMD6_putDateTime = null;
	public static Field fMQMD6_format = null;
	public static Field fMQMD6_feedback = null;
  public static Field fMQMD6_messageType = null;

	public static Field fMQManagedObject6_openOptions = null;
	public static Field fMQManagedObject6_name = null;
	public static Field fMQQueue6_mgr = null;
	public static Field fMQGetMessageOptions6_options = null;
	public static Field fMQPutMessageOptions6_options = null;
	public static Field fMQPutMessageOptions6_recordFields = null;
	/**
	 * fMQException_reasonCode is set in initialize's core block, fMQMessage_properties by
	 * loadMQ7Classes, and fPint6_x as the last step of loadMQ6Internal.
	 */
	public static Field fMQException_reasonCode = null;
	public static Field fMQMessage_properties = null;
	public static Field fPint6_x = null;

	public static Field fRFH2Message_usrBuff = null;

	/**
	 * propertiesReadOnly is the last lookup in loadJMSClasses; delegateMsg, though declared on
	 * JMSMessage, is looked up as the last step of loadMQJMSClasses.
	 */
	public static Field fJMSMessage_propertiesReadOnly = null; 					// com.ibm.jms.JMSMessage.propertiesReadOnly
	public static Field fJMSMessage_delegateMsg = null; 								// com.ibm.jms.JMSMessage.delegateMsg

	/**
	 * Private field of JmsMessageImpl, made accessible in loadMQJMSClasses.
	 */
	public static Field fJmsMessageImpl_propertiesReadOnly = null;	// com.ibm.msg.client.jms.internal.JmsMessageImpl.propertiesReadOnly

	/**
	 * Private fields of the producer classes, each found with getDeclaredField and made accessible
	 * in loadMQJMSClasses so their values can be read from an instance.
	 */
	public static Field fJmsMessageProducerImpl_session = null;	// com.ibm.msg.client.jms.internal.JmsMessageProducerImpl.session
	public static Field fMQMessageProducer_commonProducer = null;	// com.ibm.mq.jms.MQMessageProducer.commonProducer

	/**
	 * Declared-field lookups search only the named class, so queue must be declared on
	 * JmsQueueSenderImpl itself and destination on JmsMessageProducerImpl itself.
	 */
	public static Field fJmsQueueSenderImpl_queue = null;							// com.ibm.msg.client.jms.internal.JmsQueueSenderImpl.queue
	public static Field fJmsMessageProducerImpl_destination = null;// com.ibm.msg.client.jms.internal.JmsMessageProducerImpl.destination

	/**
	 * Consumer-side counterparts of the producer fields above, resolved the same way in
	 * loadMQJMSClasses.
	 */
	public static Field fJmsMessageConsumerImpl_session = null;	// com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl.session
	public static Field fMQMessageConsumer_commonConsumer = null;	// com.ibm.mq.jms.MQMessageConsumer.commonConsumer

	/**
	 * Declared on JmsQueueReceiverImpl itself and made accessible in loadMQJMSClasses.
	 */
	public static Field fJmsQueueReceiverImpl_queue = null;
	public static Field fJmsMessageConsumerImpl_destination = null;// com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl.destination

	/**
	 * Handles into the two FacadeMessageListener inner classes, all made accessible in
	 * loadMQJMSClasses; this$0 reads the enclosing instance, listener the field of that name.
	 */
	public static Field fMQSession$FacadeMessageListener_this$0 = null;
	public static Field fMQMessageConsumer$FacadeMessageListener_this$0 = null;
	public static Field fMQSession$FacadeMessageListener_listener = null;
	public static Field fMQMessageConsumer$FacadeMessageListener_listener = null;
	public static Field fMQjmsDestination = null;

	/**
	 * Becomes true only after the core block and all four optional loaders have returned; while
	 * true, initialize does no loading. A core failure resets it to false, so the next call
	 * retries from the start.
	 */
	private static boolean loadSuccess = false;

	/**
	 * Loads every handle through classLoader and returns whether the core com.ibm.mq classes and
	 * members resolved. Failures in the optional loaders do not change the result, so true does
	 * not mean every handle is set. Example: once a call has returned true, a second call with a
	 * different loader returns true at once and keeps the handles from the first loader.
	 */
	public static boolean initialize(ClassLoader classLoader) {

		// Log prefix for this method; the trailing space separates it from the text appended after
		// it.
		final String METHOD_NAME = CLASS_NAME + "initialize(ClassLoader) ";

			try {
				// Skips all work after a successful load, so repeated calls are cheap and do not
				// replace handles already in use.
				if (!loadSuccess) {
					MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "entry");
					// ////// Loading Classes ///////
					CLS_MQEnvironment = Class.forName("com.ibm.mq.MQEnvironment", false, classLoader);
					// Each class is loaded with initialize set to false, so Class.forName runs no
					// static initializer of the MQ classes; a missing class throws
					// ClassNotFoundException and ends the core block.
					CLS_MQMessage = Class.forName("com.ibm.mq.MQMessage", false, classLoader);
					CLS_MQMsg2 = Class.forName("com.ibm.mq.MQMsg2", false, classLoader);
					CLS_MQMD = Class.forName("com.ibm.mq.MQMD", false, classLoader);
					CLS_MQPutMessageOptions = Class.forName("com.ibm.mq.MQPutMessageOptions", false, classLoader);
					CLS_MQGetMessageOptions = Class.forName("com.ibm.mq.MQGetMessageOptions", false, classLoader);
					CLS_MQManagedObject = Class.forName("com.ibm.mq.MQManagedObject", false, classLoader);
					CLS_MQQueueManager = Class.forName("com.ibm.mq.MQQueueManager", false, classLoader);
					CLS_MQQueue = Class.forName("com.ibm.mq.MQQueue", false, classLoader);

					CLS_MQDistributionList = Class.forName("com.ibm.mq.MQDistributionList", false, classLoader);
					CLS_MQDistributionListItem = Class.forName("com.ibm.mq.MQDistributionListItem", false, classLoader);
					CLS_MQMessageTracker = Class.forName("com.ibm.mq.MQMessageTracker", false, classLoader);
					CLS_MQException = Class.forName("com.ibm.mq.MQException", false, classLoader);
					CLS_Pint = Class.forName("com.ibm.mq.Pint", false, classLoader);

					// ////// Loading Methods ///////
					mMQMessage_writeString = CLS_MQMessage.getMethod("writeString", new Class[] { String.class });
					// getMethod matches the exact parameter types, with primitives given as
					// int.class rather than Integer.class; any mismatch throws
					// NoSuchMethodException and makes initialize return false.
					mMQMessage_setDataOffset = CLS_MQMessage.getMethod("setDataOffset", new Class[] { int.class });
					// An empty Class array asks for the no-argument overload of each getter.
					mMQMsg2_getMessageId = CLS_MQMsg2.getMethod("getMessageId", new Class[] {});
					mMQMsg2_getCorrelationId = CLS_MQMsg2.getMethod("getCorrelationId", new Class[] {});
					mMQMsg2_getReplyToQueueName = CLS_MQMsg2.getMethod("getReplyToQueueName", new Class[] {});
					mMQMsg2_setReplyToQueueName = CLS_MQMsg2.getMethod("setReplyToQueueName", new Class[] { String.class });
					mMQMsg2_getReport = CLS_MQMsg2.getMethod("getReport", new Class[] {});
					mMQMsg2_setReport = CLS_MQMsg2.getMethod("setReport", new Class[] { int.class });
					mMQMsg2_getUserId = CLS_MQMsg2.getMethod("getUserId", new Class[] {});
					mMQMsg2_setUserId = CLS_MQMsg2.getMethod("setUserId", new Class[] { String.class });
					mMQMsg2_getPersistence = CLS_MQMsg2.getMethod("getPersistence", new Class[] {});
					mMQMsg2_getPriority = CLS_MQMsg2.getMethod("getPriority", new Class[] {});
					mMQMsg2_getExpiry = CLS_MQMsg2.getMethod("getExpiry", new Class[] {});
					mMQMsg2_getPutTimeMillis = CLS_MQMsg2.getMethod("getPutTimeMillis", new Class[] {});
					mMQMsg2_getFeedback = CLS_MQMsg2.getMethod("getFeedback", new Class[] {});
					mMQMsg2_setFeedback = CLS_MQMsg2.getMethod("setFeedback", new Class[] { int.class });
					mMQMsg2_getMessageType = CLS_MQMsg2.getMethod("getMessageType", new Class[] {});

					// getAttributeString is matched as the overload taking two int arguments.
					mMQManagedObject_getAttributeString = CLS_MQManagedObject.getMethod("getAttributeString", new Class[] { int.class, int.class });
					mMQManagedObject_close = CLS_MQManagedObject.getMethod("close", new Class[] {});
					mMQQueueManager_accessQueue = CLS_MQQueueManager.getMethod("accessQueue", new Class[] { String.class, int.class });

					// The parameter type is the CLS_MQMessage loaded above through the same
					// loader, so this lookup must come after that class is set.
					mMQQueue_put = CLS_MQQueue.getMethod("put", new Class[] { CLS_MQMessage });
					mMQQueue_close = CLS_MQQueue.getMethod("close", new Class[] {});
					mMQQueue_getMaximumDepth = CLS_MQQueue.getMethod("getMaximumDepth", new Class[] {});
					mMQQueue_getCurrentDepth = CLS_MQQueue.getMethod("getCurrentDepth", new Class[] {});
					mMQQueue_getInhibitPut = CLS_MQQueue.getMethod("getInhibitPut", new Class[] {});

					// ////// Loading Fields ///////
					fMQEnvironment_hostname = CLS_MQEnvironment.getField("hostname");
					// getField finds only public fields but also searches superclasses and
					// interfaces.
					fMQMD_correlationId = CLS_MQMD.getField("correlationId");
					fMQMD_messageId = CLS_MQMD.getField("messageId");
					fMQMD_replyToQueueName = CLS_MQMD.getField("replyToQueueName");
					fMQMD_report = CLS_MQMD.getField("report");
					fMQMD_userId = CLS_MQMD.getField("userId");
					fMQMD_persistence = CLS_MQMD.getField("persistence");
					fMQMD_priority = CLS_MQMD.getField("priority");
					fMQMD_expiry = CLS_MQMD.getField("expiry");
					fMQMD_putDateTime = CLS_MQMD.getField("putDateTime");
					fMQMD_format = CLS_MQMD.getField("format");
					fMQMD_feedback = CLS_MQMD.getField("feedback");
					fMQMD_messageType = CLS_MQMD.getField("messageType");

					fMQManagedObject_openOptions = CLS_MQManagedObject.getField("openOptions");
					fMQManagedObject_name = CLS_MQManagedObject.getField("name");
					// mgr is not public, so it is found with getDeclaredField, which searches
					// MQQueue alone, and then made accessible before being stored.
					fMQQueue_mgr = accessible(CLS_MQQueue.getDeclaredField("mgr"));
					fMQGetMessageOptions_options = CLS_MQGetMessageOptions.getField("options");
					fMQPutMessageOptions_options = CLS_MQPutMessageOptions.getField("options");
					fMQPutMessageOptions_recordFields = CLS_MQPutMessageOptions.getField("recordFields");
					// Both distribution-list fields are private members resolved the same way as
					// MQQueue.mgr above.
					fMQDistributionList_mgr = accessible(CLS_MQDistributionList.getDeclaredField("mgr"));
					fMQDistributionList_items = accessible(CLS_MQDistributionList.getDeclaredField("items"));
					fMQDistributionListItem_queueName = CLS_MQDistributionListItem.getField("queueName");
					fMQDistributionListItem_queueManagerName = CLS_MQDistributionListItem.getField("queueManagerName");
					fMQMessageTracker_messageId = CLS_MQMessageTracker.getField("messageId");
					fMQMessageTracker_correlationId = CLS_MQMessageTracker.getField("correlationId");
					// getDeclaredField here requires reasonCode to be declared on MQException
					// itself, not inherited.
					fMQException_reasonCode = CLS_MQException.getDeclaredField("reasonCode");
					fPint_x = CLS_Pint.getField("x");

					// New Methods & Class Loading for MQ7.x
					loadMQ7Classes(classLoader);

					// loadMQ7Classes, just above, must follow the core block because it reads
					// CLS_MQMessage. Each optional loader catches Exception itself, so a missing
					// optional library only leaves its handles null and does not make initialize
					// return false.
					loadMQ6Internal(classLoader);

					// Must run before loadMQJMSClasses, which uses CLS_Message, CLS_Destination
					// and CLS_JMSMessage set here.
					loadJMSClasses(classLoader);

					loadMQJMSClasses(classLoader);

					// Reached only when the core block and all four loaders returned without
					// throwing.
					loadSuccess = true;
					MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + " successful");
				}
			} catch (Exception e) {
				// e.getMessage() names the failing item; for example, when
				// com.ibm.mq.MQEnvironment is absent, the ClassNotFoundException carries that
				// class name, so the error line names the missing class before the class path
				// hint.
				MQPPLog.getLogger().error(MQPPLog.getModule(), METHOD_NAME + "Exception: " + e.getMessage() + ". Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path.");
				// The full stack trace goes to debug level only, keeping the error line to one
				// message.
				MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME,e);
				// Handles assigned before the failure keep their values; a later call reloads them
				// all because the guard stays open.
				loadSuccess = false;
			}

			// Reports the guard itself, so a call that skipped loading still returns the result of
			// the earlier success.
			return loadSuccess;
	}

	/**
	 * Loads the JMS API types and the com.ibm.jms.JMSMessage members. Unlike the other optional
	 * loaders, it logs failures at warn level, but it still returns normally so initialize can
	 * continue.
	 */
	public static void loadJMSClasses(ClassLoader classLoader) {
		final String METHOD_NAME = CLASS_NAME + "loadJMSClasses(ClassLoader) ";

		try {

			// The javax.jms types are resolved through the same loader as the MQ classes, so
			// parameter types built from them match the MQ implementation's signatures.
			CLS_Message = Class.forName("javax.jms.Message", false, classLoader);
			CLS_JMSMessage = Class.forName("com.ibm.jms.JMSMessage", false, classLoader);
			CLS_Destination = Class.forName("javax.jms.Destination", false, classLoader);

			mJMSMessage_getJMSMessageID = CLS_JMSMessage.getMethod("getJMSMessageID", new Class[] {});
			mJMSMessage_setJMSMessageID = CLS_JMSMessage.getMethod("setJMSMessageID", new Class[] {String.class});
			mJMSMessage_getJMSCorrelationID  = CLS_JMSMessage.getMethod("getJMSCorrelationID", new Class[] {});
			mJMSMessage_setJMSCorrelationID = CLS_JMSMessage.getMethod("setJMSCorrelationID", new Class[] {String.class});
			mJMSMessage_getJMSDeliveryMode = CLS_JMSMessage.getMethod("getJMSDeliveryMode", new Class[] {});
			mJMSMessage_setJMSDeliveryMode = CLS_JMSMessage.getMethod("setJMSDeliveryMode", new Class[] {int.class});
			mJMSMessage_getJMSPriority = CLS_JMSMessage.getMethod("getJMSPriority", new Class[] {});
			mJMSMessage_setJMSPriority = CLS_JMSMessage.getMethod("setJMSPriority", new Class[] {int.class});
			mJMSMessage_getJMSExpiration = CLS_JMSMessage.getMethod("getJMSExpiration", new Class[] {});
			mJMSMessage_setJMSExpiration = CLS_JMSMessage.getMethod("setJMSExpiration", new Class[] {long.class});
			mJMSMessage_getJMSTimestamp = CLS_JMSMessage.getMethod("getJMSTimestamp", new Class[] {});
			mJMSMessage_setJMSTimestamp = CLS_JMSMessage.getMethod("setJMSTimestamp", new Class[] {long.class});
			mJMSMessage_getIntProperty = CLS_JMSMessage.getMethod("getIntProperty", new Class[] {String.class});
			mJMSMessage_setIntProperty = CLS_JMSMessage.getMethod("setIntProperty", new Class[] {String.class, int.class});
			mJMSMessage_getStringProperty = CLS_JMSMessage.getMethod("getStringProperty", new Class[] {String.class});
			mJMSMessage_setStringProperty = CLS_JMSMessage.getMethod("setStringProperty", new Class[] {String.class, String.class});
			mJMSMessage_getJMSReplyTo = CLS_JMSMessage.getMethod("getJMSReplyTo", new Class[] {});
			// Uses CLS_Destination, loaded two classes above, as the parameter type.
			mJMSMessage_setJMSReplyTo = CLS_JMSMessage.getMethod("setJMSReplyTo", new Class[] {CLS_Destination});

			// Placed after every method lookup, so when only this private field is missing, all
			// JMSMessage method handles are already set and the failure is relabelled below.
			fJMSMessage_propertiesReadOnly = accessible(CLS_JMSMessage.getDeclaredField("propertiesReadOnly"));

			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + " successful");
		} catch (Exception e) {
			// Prefers the message of an attached cause, else the exception's own message.
			String fErr = "";
			if (e.getCause() != null) {
				fErr = e.getCause().getMessage();
			} else {
				fErr = e.getMessage();
			}
			// NoSuchFieldException carries the field name as its message, so a missing
			// propertiesReadOnly field gives exactly "propertiesReadOnly", which is logged as
			// "Ignore for MQ7.x: propertiesReadOnly"; trim lets the match ignore surrounding
			// spaces.
			if (fErr.trim().equals("propertiesReadOnly")) {
				fErr = "Ignore for MQ7.x: " + fErr;
			}
			// Logged and swallowed; the handles assigned before the failing line keep their
			// values.
			MQPPLog.getLogger().warn(MQPPLog.getModule(), METHOD_NAME + "JMS Class Loading: " + fErr + ". Make sure that MQ and JMS libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path." );
		}
	}
	/**
	 * Looks up the MQMessage property methods and its private properties field using CLS_MQMessage
	 * from initialize's core block, so it must not run before that block. When these members are
	 * absent, the handles stay null and the failure is logged only at debug level, labelled as
	 * expected on MQ6.x.
	 */
	public static void loadMQ7Classes(ClassLoader classLoader) {

		final String METHOD_NAME = CLASS_NAME + "loadMQ7Classes(ClassLoader) ";

		try {

			mMQMessage_getStringProperty = CLS_MQMessage.getMethod("getStringProperty", new Class[] { String.class });
			mMQMessage_setStringProperty = CLS_MQMessage.getMethod("setStringProperty", new Class[] { String.class, String.class });
			mMQMessage_deleteProperty = CLS_MQMessage.getMethod("deleteProperty", new Class[] { String.class });
			// The last lookup, so the success message below means all four handles were set.
			fMQMessage_properties = accessible(CLS_MQMessage.getDeclaredField("properties"));
			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + " successful");
		} catch (Exception e) {
			// Picks the cause's message when one exists, otherwise the exception's own, in the
			// same way as loadJMSClasses.
			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + "Ignore for MQ6.x: MQ Class Loading: " +((e.getCause() != null) ? e.getCause().getMessage() : e.getMessage()) + ". Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path." );
		}
	}

	/**
	 * Loads the v6 internal classes and their members. It needs no handle from earlier steps:
	 * every type it uses, including the parameter type for put, is loaded within it, so it can run
	 * independently of the core block's results.
	 */
	public static void loadMQ6Internal(ClassLoader classLoader) {
		final String METHOD_NAME = CLASS_NAME + "loadMQ6Internal(ClassLoader) ";

		try {
			CLS_MQMessage6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQMessage", false, classLoader);
			CLS_MQMsg26 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQMsg2", false, classLoader);
			CLS_MQMD6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQMD", false, classLoader);
			CLS_MQPutMessageOptions6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQPutMessageOptions", false, classLoader);
			CLS_MQGetMessageOptions6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQGetMessageOptions", false, classLoader);
			CLS_MQManagedObject6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQManagedObject", false, classLoader);
			CLS_MQQueueManager6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager", false, classLoader);
			CLS_MQQueue6 = Class.forName("com.ibm.msg.client.wmq.v6.base.internal.MQQueue", false, classLoader);

			// Pint6 comes from the jmqi handles package rather than the v6 internal package.
			CLS_Pint6 = Class.forName("com.ibm.mq.jmqi.handles.Pint", false, classLoader);

			// writeString is matched with a single String parameter on the v6 message class.
			mMQMessage6_writeString = CLS_MQMessage6.getMethod("writeString", new Class[] { String.class });

			mMQMsg26_getMessageId = CLS_MQMsg26.getMethod("getMessageId", new Class[] {});
			mMQMsg26_getCorrelationId = CLS_MQMsg26.getMethod("getCorrelationId", new Class[] {});
			mMQMsg26_getReplyToQueueName = CLS_MQMsg26.getMethod("getReplyToQueueName", new Class[] {});
			mMQMsg26_setReplyToQueueName = CLS_MQMsg26.getMethod("setReplyToQueueName", new Class[] { String.class });

			mMQMsg26_getReport = CLS_MQMsg26.getMethod("getReport", new Class[] {});
			mMQMsg26_setReport = CLS_MQMsg26.getMethod("setReport", new Class[] { int.class });
			mMQMsg26_getUserId = CLS_MQMsg26.getMethod("getUserId", new Class[] {});
			mMQMsg26_setUserId = CLS_MQMsg26.getMethod("setUserId", new Class[] { String.class });
			mMQMsg26_getPersistence = CLS_MQMsg26.getMethod("getPersistence", new Class[] {});
			mMQMsg26_getPriority = CLS_MQMsg26.getMethod("getPriority", new Class[] {});
			mMQMsg26_getExpiry = CLS_MQMsg26.getMethod("getExpiry", new Class[] {});
			mMQMsg26_getPutTimeMillis = CLS_MQMsg26.getMethod("getPutTimeMillis", new Class[] {});
			mMQMsg26_getFeedback = CLS_MQMsg26.getMethod("getFeedback", new Class[] {});
			mMQMsg26_setFeedback = CLS_MQMsg26.getMethod("setFeedback", new Class[] { int.class });
			mMQMsg26_getMessageType = CLS_MQMsg26.getMethod("getMessageType", new Class[] {});

			mMQManagedObject6_getAttributeString = CLS_MQManagedObject6.getMethod("getAttributeString", new Class[] { int.class, int.class });
			mMQManagedObject6_close = CLS_MQManagedObject6.getMethod("close", new Class[] {});
			mMQQueueManager6_accessQueue = CLS_MQQueueManager6.getMethod("accessQueue", new Class[] { String.class, int.class });

			// Matched against CLS_MQMessage6, not CLS_MQMessage; the v6 queue's put expects the v6
			// message class.
			mMQQueue6_put = CLS_MQQueue6.getMethod("put", new Class[] { CLS_MQMessage6 });
			mMQQueue6_close = CLS_MQQueue6.getMethod("close", new Class[] {});

			// Public MQMD fields in the same order as the core block, so a missing field leaves
			// its own handle and the later ones null.
			fMQMD6_correlationId = CLS_MQMD6.getField("correlationId");
			fMQMD6_messageId = CLS_MQMD6.getField("messageId");
			fMQMD6_replyToQueueName = CLS_MQMD6.getField("replyToQueueName");
			fMQMD6_report = CLS_MQMD6.getField("report");
			fMQMD6_userId = CLS_MQMD6.getField("userId");
			fMQMD6_persistence = CLS_MQMD6.getField("persistence");
			fMQMD6_priority = CLS_MQMD6.getField("priority");
			fMQMD6_expiry = CLS_MQMD6.getField("expiry");
			fMQMD6_putDateTime = CLS_MQMD6.getField("putDateTime");
			fMQMD6_format = CLS_MQMD6.getField("format");
			fMQMD6_feedback = CLS_MQMD6.getField("feedback");
			fMQMD6_messageType = CLS_MQMD6.getField("messageType");

			fMQManagedObject6_openOptions = CLS_MQManagedObject6.getField("openOptions");
			fMQManagedObject6_name = CLS_MQManagedObject6.getField("name");
			// Private field on the v6 queue, found only on that class and made accessible.
			fMQQueue6_mgr = accessible(CLS_MQQueue6.getDeclaredField("mgr"));
			fMQGetMessageOptions6_options = CLS_MQGetMessageOptions6.getField("options");
			fMQPutMessageOptions6_options = CLS_MQPutMessageOptions6.getField("options");
			fMQPutMessageOptions6_recordFields = CLS_MQPutMessageOptions6.getField("recordFields");
			// Last lookup; reaching the success message below means every v6 handle in this method
			// was set.
			fPint6_x = CLS_Pint6.getField("x");

			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME  + " successful");

		} catch (Exception e) {
			// Logged only at debug level and swallowed, so an MQ client without these classes
			// still initializes.
			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME  + "Ignore for MQ6.x: MQ Class Loading: " +((e.getCause() != null) ? e.getCause().getMessage() : e.getMessage()) + ". Make sure that MQ libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path." );
		}

	}

	/**
	 * Loads the JMS implementation classes and their public methods and private fields. It reads
	 * CLS_Destination, CLS_Message and CLS_JMSMessage from loadJMSClasses, so it must run after
	 * that loader. Failures are logged at debug level and swallowed, leaving the handles from the
	 * failing line on null.
	 */
	public static void loadMQJMSClasses(ClassLoader classLoader) {

		final String METHOD_NAME = CLASS_NAME + "loadMQJMSClasses(ClassLoader) ";

		try {

			// All classes are loaded before any member lookup, so a missing class leaves every
			// method and field handle of this loader null.
			CLS_JmsDestinationImpl = Class.forName("com.ibm.msg.client.jms.admin.JmsDestinationImpl", false, classLoader);
			CLS_JmsMessageImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageImpl", false, classLoader);
			CLS_JmsTextMessageImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTextMessageImpl", false, classLoader);
			CLS_JmsPropertyContextImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsPropertyContextImpl", false, classLoader);
			CLS_JmsSessionImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsSessionImpl", false, classLoader);
			CLS_JmsMessageProducerImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl", false, classLoader);
			CLS_JmsQueueSenderImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl", false, classLoader);
			CLS_JmsTopicPublisherImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl", false, classLoader);
			CLS_JmsMessageConsumerImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl", false, classLoader);
			CLS_JmsQueueReceiverImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl", false, classLoader);
			CLS_JmsTopicSubscriberImpl = Class.forName("com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl", false, classLoader);

			CLS_jmsMQMessageProducer = Class.forName("com.ibm.mq.jms.MQMessageProducer", false, classLoader);
			CLS_jmsMQMessageConsumer = Class.forName("com.ibm.mq.jms.MQMessageConsumer", false, classLoader);
			// Inner classes are named with their binary $ form, as Class.forName requires.
			CLS_jmsMQMessageConsumer$FacadeMessageListener = Class.forName("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener", false, classLoader);
			CLS_jmsMQSession$FacadeMessageListener = Class.forName("com.ibm.mq.jms.MQSession$FacadeMessageListener", false, classLoader);

      // getName is found with getDeclaredMethod, so it need not be public but must be declared on
      // JmsDestinationImpl itself; accessible() allows invoking it.
      mJmsDestinationImpl_getName = accessible(CLS_JmsDestinationImpl.getDeclaredMethod("getName", new Class[] {}));
      mJmsDestinationImpl_getQueueName = CLS_JmsDestinationImpl.getMethod("getQueueName", new Class[] {});

			mJmsMessageImpl_getJMSMessageID = CLS_JmsMessageImpl.getMethod("getJMSMessageID", new Class[] {});
			mJmsMessageImpl_setJMSMessageID = CLS_JmsMessageImpl.getMethod("setJMSMessageID", new Class[] {String.class});
			mJmsMessageImpl_getJMSCorrelationID  = CLS_JmsMessageImpl.getMethod("getJMSCorrelationID", new Class[] {});
			mJmsMessageImpl_setJMSCorrelationID = CLS_JmsMessageImpl.getMethod("setJMSCorrelationID", new Class[] {String.class});
			mJmsMessageImpl_getJMSDeliveryMode = CLS_JmsMessageImpl.getMethod("getJMSDeliveryMode", new Class[] {});
			mJmsMessageImpl_setJMSDeliveryMode = CLS_JmsMessageImpl.getMethod("setJMSDeliveryMode", new Class[] {int.class});
			mJmsMessageImpl_getJMSPriority = CLS_JmsMessageImpl.getMethod("getJMSPriority", new Class[] {});
			mJmsMessageImpl_setJMSPriority = CLS_JmsMessageImpl.getMethod("setJMSPriority", new Class[] {int.class});
			mJmsMessageImpl_getJMSExpiration = CLS_JmsMessageImpl.getMethod("getJMSExpiration", new Class[] {});
			mJmsMessageImpl_setJMSExpiration = CLS_JmsMessageImpl.getMethod("setJMSExpiration", new Class[] {long.class});
			mJmsMessageImpl_getJMSTimestamp = CLS_JmsMessageImpl.getMethod("getJMSTimestamp", new Class[] {});
			mJmsMessageImpl_setJMSTimestamp = CLS_JmsMessageImpl.getMethod("setJMSTimestamp", new Class[] {long.class});
			mJmsMessageImpl_getIntProperty = CLS_JmsMessageImpl.getMethod("getIntProperty", new Class[] {String.class});
			mJmsMessageImpl_setIntProperty = CLS_JmsMessageImpl.getMethod("setIntProperty", new Class[] {String.class, int.class});
			mJmsMessageImpl_getStringProperty = CLS_JmsMessageImpl.getMethod("getStringProperty", new Class[] {String.class});
			mJmsMessageImpl_setStringProperty = CLS_JmsMessageImpl.getMethod("setStringProperty", new Class[] {String.class, String.class});
			mJmsMessageImpl_getJMSReplyTo = CLS_JmsMessageImpl.getMethod("getJMSReplyTo", new Class[] {});
			// Matched with CLS_Destination from loadJMSClasses as its parameter type.
			mJmsMessageImpl_setJMSReplyTo = CLS_JmsMessageImpl.getMethod("setJMSReplyTo", new Class[] {CLS_Destination});

			mJmsTextMessageImpl_setText = CLS_JmsTextMessageImpl.getMethod("setText", new Class[] {String.class});

			// The boolean property pair is matched by name with String and primitive boolean
			// parameters.
			mJmsPropertyContextImpl_getBooleanProperty = CLS_JmsPropertyContextImpl.getMethod("getBooleanProperty", new Class[] {String.class});
			mJmsPropertyContextImpl_setBooleanProperty = CLS_JmsPropertyContextImpl.getMethod("setBooleanProperty", new Class[] {String.class, boolean.class});

      // createQueue takes the queue name, createTextMessage no arguments and createProducer a
      // CLS_Destination, matching the signatures listed in the field comments.
      mJmsSessionImpl_createQueue = CLS_JmsSessionImpl.getMethod("createQueue", new Class[] {String.class});
      mJmsSessionImpl_createTextMessage = CLS_JmsSessionImpl.getMethod("createTextMessage", new Class[] {});
      mJmsSessionImpl_createProducer = CLS_JmsSessionImpl.getMethod("createProducer", new Class[] {CLS_Destination});

      // Matched as send(Message, int, int, long), the overload carrying delivery mode, priority
      // and time to live; CLS_Message is the javax.jms.Message type from loadJMSClasses.
      mJmsMessageProducerImpl_send = CLS_JmsMessageProducerImpl.getMethod("send", new Class[] {CLS_Message, int.class, int.class, long.class});
      mJmsMessageProducerImpl_close = CLS_JmsMessageProducerImpl.getMethod("close", new Class[] {});

			// Each private field below is found only on the class named and made accessible before
			// it is stored, so a stored handle is ready for get and set.
			fJmsMessageImpl_propertiesReadOnly = accessible(CLS_JmsMessageImpl.getDeclaredField("propertiesReadOnly"));

			// session and destination are both declared on JmsMessageProducerImpl, the producer
			// base type.
			fJmsMessageProducerImpl_session = accessible(CLS_JmsMessageProducerImpl.getDeclaredField("session"));

			fJmsMessageProducerImpl_destination = accessible(CLS_JmsMessageProducerImpl.getDeclaredField("destination"));

			// commonProducer is declared on the com.ibm.mq.jms producer class loaded above.
			fMQMessageProducer_commonProducer = accessible(CLS_jmsMQMessageProducer.getDeclaredField("commonProducer"));

			fJmsQueueSenderImpl_queue = accessible(CLS_JmsQueueSenderImpl.getDeclaredField("queue"));

			// The consumer-side fields mirror the producer-side ones above, in the same order.
			fJmsMessageConsumerImpl_session = accessible(CLS_JmsMessageConsumerImpl.getDeclaredField("session"));

			fMQMessageConsumer_commonConsumer = accessible(CLS_jmsMQMessageConsumer.getDeclaredField("commonConsumer"));

			fJmsQueueReceiverImpl_queue = accessible(CLS_JmsQueueReceiverImpl.getDeclaredField("queue"));

			// "this$0" is the synthetic reference to the enclosing instance of the inner listener class
			fMQMessageConsumer$FacadeMessageListener_this$0 = accessible(CLS_jmsMQMessageConsumer$FacadeMessageListener.getDeclaredField("this$0"));
			// listener is the field of that name on the consumer's inner listener class.
			fMQMessageConsumer$FacadeMessageListener_listener = accessible(CLS_jmsMQMessageConsumer$FacadeMessageListener.getDeclaredField("listener"));

			// The session's inner listener class is resolved the same way as the consumer's.
			fMQSession$FacadeMessageListener_this$0 = accessible(CLS_jmsMQSession$FacadeMessageListener.getDeclaredField("this$0"));
			fMQSession$FacadeMessageListener_listener = accessible(CLS_jmsMQSession$FacadeMessageListener.getDeclaredField("listener"));

			// Looked up on the JMSMessage class loaded by loadJMSClasses; as the last step, its
			// failure leaves every earlier handle of this loader set.
			fJMSMessage_delegateMsg = accessible(CLS_JMSMessage.getDeclaredField("delegateMsg"));

			// Only reached when all lookups above succeeded.
			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME + " successful");
		} catch (Exception e) {
			// Swallowed at debug level, labelled as expected on MQ6.x, where these implementation
			// classes are absent.
			MQPPLog.getLogger().debug(MQPPLog.getModule(), METHOD_NAME +  "Ignore for MQ6.x: JMS Class Loading: " + ((e.getCause() != null) ? e.getCause().getMessage() : e.getMessage()) + ". Make sure that MQ and JMS libraries such as com.ibm.mq.jar and com.ibm.mqjms.jar exist in server class path." );
		}
	}

	/**
	 * Makes a field or method handle accessible and returns it, so that a handle is stored in its
	 * cache only once it can be used: a thread that finds the cached handle never reads it before
	 * another thread has made it accessible.
	 */
	public static <T extends AccessibleObject> T accessible(T handle) {
		// If access is refused, setAccessible throws an unchecked exception; the calling loader's
		// catch (Exception) logs it, and the handle is not assigned.
		handle.setAccessible(true);
		// Returns the same object, so a lookup and its accessible step fit in one assignment.
		return handle;
	}
}
