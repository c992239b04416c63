/*
 * Resolves the host, queue manager and destination names for an intercepted MQ JMS connection
 * consumer, which is the invocation's target object. Host and queue manager come straight from the
 * consumer's JMS properties through CAMQUtils. The destination is reached by reflection: first the
 * consumer's delegate, then the delegate's destination, whose runtime class decides how the name
 * is read and whether it is a queue or a topic. The two reflected Field handles are static, looked
 * up on first use and shared by all instances. Each method logs and swallows any exception and
 * returns the inherited name field as it then stands.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class CAMQ7ConnectionConsumer extends PlaceHolder
{
	/**
	 * Looked up on the class of the first consumer seen and reused for later calls, so every
	 * consumer passed in must share that declaring class.
	 */
	private static Field fMQConnectionConsumer_delegateConConsumer = null;				// JmsConnectionConsumerImpl
	/**
	 * Cached from the delegate's class the first time a JmsConnectionConsumerImpl delegate is met.
	 */
	private static Field fJmsConnectionConsumerImpl_destination = null;

	public CAMQ7ConnectionConsumer()
	{
		super();
	}
	
	// @see com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder#getHostName(com.dorratra.introscope.agent.trace.InvocationData)
	@Override
	public String getHostName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();
		Class mqConnectionConsumerClass = mqObject.getClass();
		
		MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"CAMQ7ConnectionConsumer:getHostName:mqConnectionConsumerClass: "
								+ mqConnectionConsumerClass.getName());
		
		try {
			// On any exception the inherited hostname keeps the value it held before the failing
			// step, which may come from an earlier call.
			hostname = (String)CAMQUtils.getJMSObjectProperty(mqObject,
					"XMSC_WMQ_HOST_NAME");
			
			// Connection mode "0" means a local (bindings) connection
			if ((hostname == null || hostname.equals(""))
					&& CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals("0")) {
				// Only a null or empty host name is replaced; a non-empty one is kept whatever the
				// connection mode.
				hostname = "localhost";
			}
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getHostName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQ7QueueSession:getHostName:Host Name: " + hostname);	
		return hostname;
	}
	
	// @see com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder#getQueueManagerName(com.dorratra.introscope.agent.trace.InvocationData)
	@Override
	public String getQueueManagerName(InvocationData invocationdata)
	{
		Object mqObject = invocationdata.getInvocationObject();
		Class mqConnectionConsumerClass = mqObject.getClass();
		
		MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"CAMQ7ConnectionConsumer:getQueueManagerName:mqConnectionConsumerClass: "
								+ mqConnectionConsumerClass.getName());

		try {
			// The property lookup's result is returned with no default, unlike the host name.
			qmname = (String) CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_QUEUE_MANAGER");
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7ConnectionConsumer:getQueueManagerName:Queue Manager Name: " + qmname);		
		return qmname;
	}
	
	// @see com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder#getQueueName(com.dorratra.introscope.agent.trace.InvocationData)
	@Override
	public String getQueueName(InvocationData invocationdata)
	{
		// With these defaults, a missing destination or one of an unlisted class is handled as a
		// queue.
		boolean isQueue = true;
		boolean isTempQueue = false;

		Object mqObject = invocationdata.getInvocationObject();
		Class mqConnectionConsumerClass = mqObject.getClass();
		
		MQPPLog.getLogger().debug(
						MQPPLog.getModule(),
						"CAMQ7ConnectionConsumer:getQueueName:mqConnectionConsumerClass: "
								+ mqConnectionConsumerClass.getName());

		try {
			// private com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl delegateConConsumer;
			if (fMQConnectionConsumer_delegateConConsumer == null) {
				fMQConnectionConsumer_delegateConConsumer = MQClassLoaderUtil.accessible(mqConnectionConsumerClass.getDeclaredField("delegateConConsumer"));
			}
			
			// The delegate may be of another class; then no destination is read and the defaults
			// above apply.
			Object jmsConnectionConsumerObject = fMQConnectionConsumer_delegateConConsumer.get(mqObject);
			Class jmsConnectionConsumerClass = jmsConnectionConsumerObject.getClass();		
			Object jmsDestinationObject = null;
						
			if (jmsConnectionConsumerClass.getName().equals("com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl")) {
				// private com.ibm.msg.client.jms.admin.JmsDestinationImpl destination;
				if (fJmsConnectionConsumerImpl_destination == null) {
					fJmsConnectionConsumerImpl_destination = MQClassLoaderUtil.accessible(jmsConnectionConsumerClass.getDeclaredField("destination"));
				}
				
				jmsDestinationObject = fJmsConnectionConsumerImpl_destination.get(jmsConnectionConsumerObject);
			}

			if (jmsDestinationObject != null) {
				Class jmsDestinationClass = jmsDestinationObject.getClass();
				String jmsDestinationClassName = jmsDestinationClass.getName();
				
				// For generic destinations the queue name is tried first; a blank result
				// (whitespace only counts as blank) marks the destination as a topic, and the
				// topic name is read instead.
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
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryQueue") 
						|| jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl")) {
					// A temporary queue keeps no name of its own and is reported under the shared
					// dynamic-queue bucket below.
					isTempQueue = true;
					isQueue = true;
				}
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryTopic")
						|| jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl")) {
					isQueue = false;
				}
			}
			
			Hashtable props = null;

			// Properties are fetched only for queues because only the dynamic-queue test uses
			// them, and that test runs only when isQueue holds.
			if (isQueue) {
				props = CAMQUtils.getJMSObjectProperties(mqObject);	
			}
			
			// Example: a JmsDestinationImpl with queue name ORDERS that the dynamic test rejects
			// gives Queues|ORDERS; one with a blank queue name and topic name PRICES gives
			// Topics|PRICES; a temporary queue gives Queues|Dynamic Queues.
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
			// If the dynamic test or a later step throws, the prefix step is skipped and the raw
			// or earlier name is returned.
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQ7ConnectionConsumer:getQueueName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7ConnectionConsumer:getQueueName:Queue Name: " + queuename);		
		return queuename;
	}
}
