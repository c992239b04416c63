/*
 * Resolves host, queue manager and destination names for an intercepted MQ JMS facade message
 * listener, an inner class of either MQSession or MQMessageConsumer. Each method first reaches the
 * enclosing session or consumer through its this$0 field and reads host and queue manager from
 * that object's JMS properties. For the destination it follows either the session listener's
 * wrapped endpoint or the consumer's common consumer down to a destination object, classifies it
 * as queue, topic or dynamic queue, and prefixes it with Queues| or Topics|. All reflected Field
 * handles are static, filled on first use and shared by every instance. Exceptions are logged, and
 * the inherited name field is returned as it stands.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class CAMQ7FacadeMessageListener extends PlaceHolder 
{
	/**
	 * this$0 is the field through which an inner class instance refers to its enclosing object;
	 * this handle is filled by whichever of the three methods runs first.
	 */
	private static Field fMQSession$FacadeMessageListener_outerInstance = null;		// MQSession
	private static Field fMQMessageConsumer$FacadeMessageListener_outerInstance = null;		// MQMessageConsumer
	/**
	 * The session listener's wrapped listener; its runtime class decides between the
	 * activation-spec path and the jmsDest path in getQueueName.
	 */
	private static Field fMQSession$FacadeMessageListener_listener = null;					// com.ibm.mq.connector.inbound.MessageEndpointWrapper
	/**
	 * Looked up either on MQMessageConsumer itself or on the superclass of MQQueueReceiver or
	 * MQTopicSubscriber, depending on the first consumer seen, and then applied to every later
	 * consumer.
	 */
	private static Field fMQMessageConsumer_commonConsumer = null;												// common consumer
	/**
	 * These three handles are each read only when the common consumer has the matching
	 * implementation class.
	 */
	private static Field fJmsQueueReceiverImpl_queue = null;
	private static Field fJmsTopicSubscriberImpl_topic = null;
	private static Field fJmsMessageConsumerImpl_destination = null;
	
	/**
	 * Looked up on the class of the first wrapped session listener that is not a
	 * MessageEndpointWrapper.
	 */
	private static Field fMQJmsDestination = null;	// MQEndpoint

	public CAMQ7FacadeMessageListener()
	{
		super();
	}
		
	// @see com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder#getHostName(com.dorratra.introscope.agent.trace.InvocationData)
	@Override
	public String getHostName(InvocationData invocationdata)
	{
		Object mqFacadeListnerObject = invocationdata.getInvocationObject();
		Class mqFacadeListnerClass = mqFacadeListnerObject.getClass();
		
		MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"CAMQ7FacadeMessageListener:getHostName:mqFacadeListnerClass "
								+ mqFacadeListnerClass.getName());
		
		try {
			// Stays null when the listener is neither facade class; the property lookups below
			// then receive a null object.
			Object mqJMSObject = null;
			
			// Matching by class name needs no compile-time reference to the MQ classes.
			if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
				// final MQSession this$0;
				if (fMQSession$FacadeMessageListener_outerInstance == null) {
					// getDeclaredField sees only fields declared by that exact class, so each
					// facade class needs its own cached handle.
					fMQSession$FacadeMessageListener_outerInstance = MQClassLoaderUtil.accessible(mqFacadeListnerClass.getDeclaredField("this$0"));
				}
							
				mqJMSObject = fMQSession$FacadeMessageListener_outerInstance.get(mqFacadeListnerObject);
			}
			else if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
				// final MQMessageConsumer this$0;
				if (fMQMessageConsumer$FacadeMessageListener_outerInstance == null) {
					fMQMessageConsumer$FacadeMessageListener_outerInstance = MQClassLoaderUtil.accessible(mqFacadeListnerClass.getDeclaredField("this$0"));
				}
							
				mqJMSObject = fMQMessageConsumer$FacadeMessageListener_outerInstance.get(mqFacadeListnerObject);
			}

			// The host is read from the enclosing session or consumer, not from the listener, and
			// the same empty-host localhost fallback as the connection consumer follows.
			hostname = (String)CAMQUtils.getJMSObjectProperty(mqJMSObject,	"XMSC_WMQ_HOST_NAME");
			
			// Connection mode "0" means a local (bindings) connection
			if ((hostname == null || hostname.equals(""))
					&& CAMQUtils.getJMSObjectProperty(mqJMSObject, "XMSC_WMQ_CONNECTION_MODE").equals("0")) {
				hostname = "localhost";
			}
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getHostName:Host Name: " + hostname);	
		return hostname;
	}
	
	// @see com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder#getQueueManagerName(com.dorratra.introscope.agent.trace.InvocationData)
	@Override
	public String getQueueManagerName(InvocationData invocationdata)
	{
		Object mqFacadeListnerObject = invocationdata.getInvocationObject();
		Class mqFacadeListnerClass = mqFacadeListnerObject.getClass();
		
		MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"CAMQ7FacadeMessageListener:getQueueManagerName:mqFacadeListnerClass "
								+ mqFacadeListnerClass.getName());
		
		try {
			Object mqJMSObject = null;
			
			if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
				// final MQSession this$0;
				if (fMQSession$FacadeMessageListener_outerInstance == null) {
					fMQSession$FacadeMessageListener_outerInstance = MQClassLoaderUtil.accessible(mqFacadeListnerClass.getDeclaredField("this$0"));
				}
							
				mqJMSObject = fMQSession$FacadeMessageListener_outerInstance.get(mqFacadeListnerObject);
			}
			else if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
				// final MQMessageConsumer this$0;
				if (fMQMessageConsumer$FacadeMessageListener_outerInstance == null) {
					fMQMessageConsumer$FacadeMessageListener_outerInstance = MQClassLoaderUtil.accessible(mqFacadeListnerClass.getDeclaredField("this$0"));
				}
							
				mqJMSObject = fMQMessageConsumer$FacadeMessageListener_outerInstance.get(mqFacadeListnerObject);
			}

			// The enclosing object is resolved as in getHostName, and the queue manager property
			// is returned with no default.
			qmname = (String) CAMQUtils.getJMSObjectProperty(mqJMSObject, "XMSC_WMQ_QUEUE_MANAGER");
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7FacadeMessageListener:getQueueManagerName:Queue Manager Name: " + qmname);		
		return qmname;
	}
	
	// @see com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder#getQueueName(com.dorratra.introscope.agent.trace.InvocationData)
	@Override
	public String getQueueName(InvocationData invocationdata)
	{
		// With these defaults, a destination that is missing or of an unlisted class is handled as
		// a queue.
		boolean isQueue = true;
		boolean isTempQueue = false;

		Object mqFacadeListnerObject = invocationdata.getInvocationObject();
		Class mqFacadeListnerClass = mqFacadeListnerObject.getClass();
		
		MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"CAMQ7FacadeMessageListener:getQueueName:mqFacadeListnerClass "
								+ mqFacadeListnerClass.getName());

		try {
			Object mqJMSObject = null;
			Object mdbWrapperObject = null;
			Object jmsDestinationObject = null;
			
			if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQSession$FacadeMessageListener")) {
				// final MQSession this$0;
				if (fMQSession$FacadeMessageListener_outerInstance == null) {
					fMQSession$FacadeMessageListener_outerInstance = MQClassLoaderUtil.accessible(mqFacadeListnerClass.getDeclaredField("this$0"));
				}
							
				mqJMSObject = fMQSession$FacadeMessageListener_outerInstance.get(mqFacadeListnerObject);

				// MessageEndpointWrapper listener;
				if (fMQSession$FacadeMessageListener_listener == null) {
					fMQSession$FacadeMessageListener_listener = MQClassLoaderUtil.accessible(mqFacadeListnerClass.getDeclaredField("listener"));
				}

				// Holds the endpoint the session delivers to; its runtime class chooses the path
				// below.
				mdbWrapperObject = fMQSession$FacadeMessageListener_listener.get(mqFacadeListnerObject);

				// com.ibm.mq.connector.inbound.MessageEndpointWrapper
				if (mdbWrapperObject.getClass().getName().equals("com.ibm.mq.connector.inbound.MessageEndpointWrapper")) {
					
					// Get parent JMS listener object
					Object jmsObject = MQTransactionTracerUtil.getJMSListenerParent(mqFacadeListnerObject);

					// Get queue name from activationSpec (destinationName) associated with parent JMS listener object
					queuename = (String) CAQueueUtils.getActivationSpecDestinationName(jmsObject);
					queuename = "Queues|" + queuename;
					
					return queuename; 
				}
				
				// private com.ibm.msg.client.jms.admin.JmsDestinationImpl jmsDest;
				if (fMQJmsDestination == null) {
					// The jmsDest field is looked up on the wrapped listener's class, not on the
					// facade class.
					fMQJmsDestination = MQClassLoaderUtil.accessible(mdbWrapperObject.getClass().getDeclaredField("jmsDest"));
				}
				
				jmsDestinationObject = fMQJmsDestination.get(mdbWrapperObject);
			}
			else if (mqFacadeListnerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener")) {
				// final MQMessageConsumer this$0;
				if (fMQMessageConsumer$FacadeMessageListener_outerInstance == null) {
					fMQMessageConsumer$FacadeMessageListener_outerInstance = MQClassLoaderUtil.accessible(mqFacadeListnerClass.getDeclaredField("this$0"));
				}
							
				mqJMSObject = fMQMessageConsumer$FacadeMessageListener_outerInstance.get(mqFacadeListnerObject);

				// private com.ibm.msg.client.jms.internal.twophase.TwoPhaseConsumer commonConsumer;
				if (fMQMessageConsumer_commonConsumer == null) {
					if (mqJMSObject.getClass().getName().equals("com.ibm.mq.jms.MQMessageConsumer")) {
						fMQMessageConsumer_commonConsumer = MQClassLoaderUtil.accessible(mqJMSObject.getClass().getDeclaredField("commonConsumer"));
					}
					else if ((mqJMSObject.getClass().getName().equals("com.ibm.mq.jms.MQQueueReceiver")) ||
							(mqJMSObject.getClass().getName().equals("com.ibm.mq.jms.MQTopicSubscriber"))) {
						// For MQQueueReceiver and MQTopicSubscriber the field is looked up on
						// their direct superclass.
						fMQMessageConsumer_commonConsumer = MQClassLoaderUtil.accessible(mqJMSObject.getClass().getSuperclass().getDeclaredField("commonConsumer"));
					}
				}
				
				// The cached handle is applied to the enclosing consumer, giving the
				// messaging-client consumer whose class is tested next.
				Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer.get(mqJMSObject);			
				Class jmsMessageConsumerClass = jmsMessageConsumerObject.getClass();

				// The consumer implementation's class picks which field holds the destination
				// (queue, topic or destination); any other class leaves jmsDestinationObject null,
				// and the queue defaults apply.
				if (jmsMessageConsumerClass.getName().equals("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl")) {
					//private com.ibm.msg.client.jms.internal.JmsQueueImpl queue;
					if (fJmsQueueReceiverImpl_queue == null) {
						fJmsQueueReceiverImpl_queue = MQClassLoaderUtil.accessible(jmsMessageConsumerClass.getDeclaredField("queue"));
					}
					
					jmsDestinationObject = fJmsQueueReceiverImpl_queue.get(jmsMessageConsumerObject);
				}
				else if (jmsMessageConsumerClass.getName().equals("com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl")) {
					//private com.ibm.msg.client.jms.internal.JmsTopicImpl topic;
					if (fJmsTopicSubscriberImpl_topic == null) {
						fJmsTopicSubscriberImpl_topic = MQClassLoaderUtil.accessible(jmsMessageConsumerClass.getDeclaredField("topic"));
					}
					
					jmsDestinationObject = fJmsTopicSubscriberImpl_topic.get(jmsMessageConsumerObject);
				}
				else if (jmsMessageConsumerClass.getName().equals("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl")) {
					// private com.ibm.msg.client.jms.admin.JmsDestinationImpl destination;
					if (fJmsMessageConsumerImpl_destination == null) {
						fJmsMessageConsumerImpl_destination = MQClassLoaderUtil.accessible(jmsMessageConsumerClass.getDeclaredField("destination"));
					}
					
					jmsDestinationObject = fJmsMessageConsumerImpl_destination.get(jmsMessageConsumerObject);
				}				
			}

			if (jmsDestinationObject != null) {
				Class jmsDestinationClass = jmsDestinationObject.getClass();
				String jmsDestinationClassName = jmsDestinationClass.getName();
				
				// As in the connection consumer, a blank queue name (whitespace only included)
				// marks the destination as a topic and switches to the topic name.
				if (jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl") ||
					jmsDestinationClassName.equals("com.ibm.mq.jms.MQDestination")) {
					queuename = (String) CAQueueUtils.getDestinationQueueName(jmsDestinationObject);

					if (queuename.trim().length() != 0) {
						isQueue = true;
					}
					else {
						isQueue = false;
						queuename = (String) CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
					}
				}
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQQueue")) {
					isQueue = true;
					queuename = (String) CAQueueUtils.getJMSBaseQueueName(jmsDestinationObject);
				}
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTopic")) {
					isQueue = false;
					queuename = (String) CAQueueUtils.getJMSBaseTopicName(jmsDestinationObject);
				}
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryQueue") || 
						jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl")) {
					// A temporary queue keeps no name and later lands in the shared dynamic-queue
					// bucket without running the dynamic test.
					isTempQueue = true;
					isQueue = true;
				}
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryTopic") ||
						 jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl")) {
					// A temporary topic does not reassign queuename, so the Topics| prefix is
					// applied to whatever value it already holds.
					isQueue = false;
				}				
			}
			
			Hashtable props = null;

			// Properties come from the enclosing session or consumer and are fetched only for
			// queues, because the dynamic test alone uses them.
			if (isQueue) {
				props = CAMQUtils.getJMSObjectProperties(mqJMSObject);	
			}

			// Example: an MQQueue with base name PAYMENTS that the dynamic test rejects yields
			// Queues|PAYMENTS; an MQTopic with base name PRICES yields Topics|PRICES; a
			// JmsTemporaryQueueImpl yields Queues|Dynamic Queues.
			if (isQueue && isTempQueue) {
				queuename = "Queues|Dynamic Queues";
			}
			else if (isQueue && CAQueueUtils.isJMSDynamicQueue(jmsDestinationObject, queuename, props)) {
				queuename = "Queues|Dynamic Queues";
			}
			else if (isQueue){
				queuename = "Queues|" + queuename;
			}
			else {
				queuename = "Topics|" + queuename;
			}
		}
		catch (Exception e)
		{
			// A failure before the prefix step leaves the raw name, or the value from an earlier
			// call, in queuename, and that value is returned.
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7FacadeMessageListener:getQueueName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7FacadeMessageListener:getQueueName:Queue Name: " + queuename);		
		return queuename;
	}
}
