/*
 * Works out the host, queue manager and destination names reported for a JMS producer or consumer
 * object taken from the invocation data. Host and queue manager come from the object's JMS
 * properties, read through CAMQUtils. The destination is found by reflection. The wrapper's common
 * producer or consumer is read first, then that object's queue, topic or destination field and its
 * session, with each Field looked up once and cached in a static shared by all instances. The
 * session gives a queue manager that helps tell dynamic queues apart, and the final name is
 * prefixed "Queues|" or "Topics|". Failures are logged and leave the name field with its last
 * assigned value.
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

public class CAMQ7QueueSender extends PlaceHolder{
	private final int QUEUE_PREFIX_LENGTH = 6;

    // Cached reflective fields for the producer side
    private static Field fMQMessageProducer_commonProducer = null;
    /**
     * Each cached Field stays null until the first getQueueName call that needs it, is then taken
     * from the concrete class seen on that call, and is reused for every later object.
     */
    private static Field fJmsQueueSenderImpl_queue = null;
    private static Field fJmsTopicPublisherImpl_topic = null;
    private static Field fJmsMessageProducerImpl_destination = null;
    private static Field fJmsMessageProducerImpl_session = null;
    // Cached reflective fields for the consumer side
	private static Field fMQMessageConsumer_commonConsumer = null;
	private static Field fJmsQueueReceiverImpl_queue = null;
	private static Field fJmsTopicSubscriberImpl_topic = null;
	private static Field fJmsMessageConsumerImpl_destination = null;
	private static Field fJmsMessageConsumerImpl_session = null;
	
	@Override
	public String getHostName(InvocationData invocationdata)
    {
		Object mqObject  = invocationdata.getInvocationObject();
		Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getHostName:mqQueueSenderClass: " + mqQueueSenderClass.getName());
		try 
		{
			hostname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_HOST_NAME");
			// An empty or missing host with the connection mode property equal to "0" is reported
			// as "localhost"; otherwise the property value is returned as read, null included.
			if((hostname == null || hostname.equals("")) && CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals("0"))
			{
				hostname = "localhost";
			}
		} 
		catch (Exception e) 
		{
			// On any exception the method still returns hostname, which then keeps whatever value
			// it held before this call.
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSender:getHostName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}	
    	MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getHostName:Host Name: " + hostname);
		return hostname;    	
    }
    
    @Override
    public String getQueueManagerName(InvocationData invocationdata)
    {
		Object mqObject  = invocationdata.getInvocationObject();
		Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueManagerName:mqQueueSenderClass: " + mqQueueSenderClass.getName());
		try 
		{
			// Unlike the host lookup there is no fallback, so an absent property is returned as
			// is.
			qmname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_QUEUE_MANAGER");
		} 
		catch (Exception e) 
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueManagerName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
    	MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueManagerName:Queue Manager Name: " + qmname);
    	return qmname;
    }
    
	
    @Override
    public String getQueueName(InvocationData invocationdata)
    {
		// isQueue starts true, so a call whose destination cannot be resolved is still named under
		// "Queues|".
		boolean isQueue = true;
		boolean isTempQueue = false;
		Object mqObject = invocationdata.getInvocationObject();
    	
    	Class mqQueueSenderClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueName:mqQueueSenderClass: " + mqQueueSenderClass.getName());
    	try
    	{
    		// The public wrapper classes are swapped for their superclass so that the name checks
    		// below match the class that declares commonProducer or commonConsumer; for example,
    		// if MQQueueSender's superclass is MQMessageProducer, the producer branch runs.
    		if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") || 
    			mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") ||
    			mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver") ||
    			mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber"))
    		{
    			mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
    		}
    		
    		Object jmsDestinationObject = null;
    		Object jmsSessionObject = null;
    		if ("com.ibm.mq.jms.MQMessageProducer".equals(mqQueueSenderClass.getName()))
    		{
    			/*
    			 * Based on MessageProducer, get Session and Destination for later use.
    			 */        		
    			if (fMQMessageProducer_commonProducer == null)
    			{
    				// getDeclaredField only sees fields declared on this exact class, which is why
    				// the wrapper class was first moved up to its superclass.
    				fMQMessageProducer_commonProducer = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("commonProducer"));
    			}
    			
        		Object jmsMessageProducerObject = fMQMessageProducer_commonProducer.get(mqObject);
        		Class jmsMessageProducerClass = jmsMessageProducerObject.getClass();
        		String jmsMessageProducerClassName = jmsMessageProducerClass.getName();
        		
        		// The concrete producer class decides which field holds the destination; a class
        		// matching none of the three names leaves jmsDestinationObject null for the
        		// parameter fallback below.
        		if ("com.ibm.msg.client.jms.internal.JmsQueueSenderImpl".equals(jmsMessageProducerClassName))
        		{
        			if (fJmsQueueSenderImpl_queue == null)
        			{
        				fJmsQueueSenderImpl_queue = MQClassLoaderUtil.accessible(jmsMessageProducerClass.getDeclaredField("queue"));
        			}
        			jmsDestinationObject = fJmsQueueSenderImpl_queue.get(jmsMessageProducerObject);
        			
    				// Moving up one level lets the session lookup below find "session", which
    				// getDeclaredField would not see on the subclass.
    				jmsMessageProducerClass = jmsMessageProducerClass.getSuperclass();
    			}
    			else if ("com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl".equals(jmsMessageProducerClassName))
    			{
    				if (fJmsTopicPublisherImpl_topic == null)
    				{
    					fJmsTopicPublisherImpl_topic = MQClassLoaderUtil.accessible(jmsMessageProducerClass.getDeclaredField("topic"));
    				}
    				jmsDestinationObject = fJmsTopicPublisherImpl_topic.get(jmsMessageProducerObject);
    				
    				jmsMessageProducerClass = jmsMessageProducerClass.getSuperclass();
    			}
    			else if ("com.ibm.msg.client.jms.internal.JmsMessageProducerImpl".equals(jmsMessageProducerClassName))
        		{
        			if (fJmsMessageProducerImpl_destination == null)
        			{
        				fJmsMessageProducerImpl_destination = MQClassLoaderUtil.accessible(jmsMessageProducerClass.getDeclaredField("destination"));
        			}
        			jmsDestinationObject = fJmsMessageProducerImpl_destination.get(jmsMessageProducerObject);
        		}
				// Runs for every producer type, using the class left by the branch above: the
				// parent class after a queue or topic match, the producer's own class otherwise.
				if (fJmsMessageProducerImpl_session == null)
				{
					fJmsMessageProducerImpl_session = MQClassLoaderUtil.accessible(jmsMessageProducerClass.getDeclaredField("session"));
				}
				jmsSessionObject = fJmsMessageProducerImpl_session.get(jmsMessageProducerObject);    			
    		}
    		else if ("com.ibm.mq.jms.MQMessageConsumer".equals(mqQueueSenderClass.getName()))
    		{
    			/*
    			 * Based on MessageConsumer, get Session and Destination for later use.
    			 */
        		if (fMQMessageConsumer_commonConsumer == null)
        		{
        			fMQMessageConsumer_commonConsumer = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("commonConsumer"));
        		}
        		// The consumer side mirrors the producer side: the concrete class picks the queue,
        		// topic or destination field, and the session is read from the class the branch
        		// leaves behind.
        		Object jmsMessageConsumerObject = fMQMessageConsumer_commonConsumer.get(mqObject);
        		Class jmsMessageConsumerClass = jmsMessageConsumerObject.getClass();
        		String jmsMessageConsumerClassName = jmsMessageConsumerClass.getName();
        		
        		if ("com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl".equals(jmsMessageConsumerClassName))
        		{
        		    if (fJmsQueueReceiverImpl_queue == null)
        		    {
        		    	fJmsQueueReceiverImpl_queue = MQClassLoaderUtil.accessible(jmsMessageConsumerClass.getDeclaredField("queue"));
        		    }
        		    jmsDestinationObject = fJmsQueueReceiverImpl_queue.get(jmsMessageConsumerObject);
    				jmsMessageConsumerClass = jmsMessageConsumerClass.getSuperclass();   				
        		}
        		else if ("com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl".equals(jmsMessageConsumerClassName))
        		{
        		    if (fJmsTopicSubscriberImpl_topic == null)
        		    {
        		    	fJmsTopicSubscriberImpl_topic = MQClassLoaderUtil.accessible(jmsMessageConsumerClass.getDeclaredField("topic"));
        		    }
        		    jmsDestinationObject = fJmsTopicSubscriberImpl_topic.get(jmsMessageConsumerObject);
    				// Stepping up to the superclass lets the session field be found on the parent
    				// class.
    				jmsMessageConsumerClass = jmsMessageConsumerClass.getSuperclass();  	
        		}
    			else if ("com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl".equals(jmsMessageConsumerClassName))
        		{
        			if (fJmsMessageConsumerImpl_destination == null)
        			{
        				fJmsMessageConsumerImpl_destination = MQClassLoaderUtil.accessible(jmsMessageConsumerClass.getDeclaredField("destination"));
        			}
        			jmsDestinationObject = fJmsMessageConsumerImpl_destination.get(jmsMessageConsumerObject);
        		}
				if (fJmsMessageConsumerImpl_session == null)
				{
					fJmsMessageConsumerImpl_session = MQClassLoaderUtil.accessible(jmsMessageConsumerClass.getDeclaredField("session"));
				}
				jmsSessionObject = fJmsMessageConsumerImpl_session.get(jmsMessageConsumerObject);        		
    		}
    		
			// When reflection yields no destination, the first invocation argument is used, but
			// only for calls with 2 or 5 parameters.
			if(jmsDestinationObject == null && (invocationdata.getInvocationParameterCount()==2 
					|| invocationdata.getInvocationParameterCount()==5))
			{
				jmsDestinationObject = invocationdata.getInvocationParameterAsObject(0);
			}
			
			//now get information base on Destination to decide queue/topic object and queuename/topicname.
			//also get flags of temporary queue or not.
	    	if (jmsDestinationObject != null)
	    	{
	    		Class jmsDestinationClass = jmsDestinationObject.getClass();
	    		String jmsDestinationClassName = jmsDestinationClass.getName();
	    		
	    		if (jmsDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl") || 
	    				jmsDestinationClassName.equals("com.ibm.mq.jms.MQDestination"))
           		{
	    			// A generic destination is tried as a queue first. If the trimmed queue name
	    			// is blank, it is treated as a topic and renamed, so a destination with queue
	    			// "" and topic "PRICES" ends up as "Topics|PRICES".
	    			queuename = CAQueueUtils.getDestinationQueueName(jmsDestinationObject);
				
	    			if (queuename.trim().length() != 0)
	    			{
	    				isQueue = true;
	    			}
	    			else
   					{
	    				isQueue = false;
				    	queuename = CAQueueUtils.getDestinationTopicName(jmsDestinationObject);
   					}
           		}
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQQueue"))
				{
						isQueue = true;
						queuename = CAQueueUtils.getJMSBaseQueueName(jmsDestinationObject);
				}
				else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTopic"))
				{
						isQueue = false;
						queuename = CAQueueUtils.getJMSBaseTopicName(jmsDestinationObject);
				}
		   		else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryQueue") ||
		   				 jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryQueueImpl"))
		   		{
		   			// Temporary queues get no name here because they are all reported below under
		   			// the single "Queues|Dynamic Queues" entry.
		   			isTempQueue = true;
		   			isQueue = true;
		   		}
		   		else if (jmsDestinationClassName.equals("com.ibm.mq.jms.MQTemporaryTopic") ||
		   				 jmsDestinationClassName.equals("com.ibm.msg.client.jms.internal.JmsTemporaryTopicImpl"))
		   		{
		   			isQueue = false;
		   		}
	    	}
			
	    	Object mqQueueManagerObject = null;
    		
	    	// A queue manager is fetched only for named, non-temporary queues with a known
	    	// session; it is then used to test whether the queue is dynamic.
	    	if (isQueue 
	    			&& !isTempQueue 
	    			&& jmsSessionObject != null)
		    {
	    		mqQueueManagerObject = CAMQUtils.getJMSSessionQueueManager(jmsSessionObject);
		   }
	    	
	    	Hashtable props = null;
	    	// The invoking object's JMS properties are loaded only when no queue manager was
	    	// found, as the fallback input to isJMSDynamicQueue.
	    	if (isQueue 
	    			&& !isTempQueue 
	    			&& mqQueueManagerObject == null)
	    	{
	    		props = CAMQUtils.getJMSObjectProperties(mqObject);
	    	}
	    	
	    	// The checks run in order: temporary queue, then the queue manager dynamic test, then
	    	// the property-based dynamic test, then a plain prefix. For example, a non-dynamic
	    	// MQQueue named ORDERS becomes "Queues|ORDERS".
	    	if (isQueue && isTempQueue)
	    	{
	    		queuename = "Queues|Dynamic Queues";
	    	}
	    	else if (isQueue 
	    			&& mqQueueManagerObject != null 
	    			&& CAQueueUtils.isDynamicQueue(mqQueueManagerObject, queuename))
	    	{
	    		queuename = "Queues|Dynamic Queues";
	    	}
	    	else if (isQueue 
	    			&& mqQueueManagerObject == null 
	    			&& CAQueueUtils.isJMSDynamicQueue(jmsDestinationObject, queuename, props))
	    	{
	    		queuename = "Queues|Dynamic Queues";
	    	}
	    	else 
	    	{
	    		if (isQueue)
	    		{
	    			queuename = "Queues|" + queuename;
	    		}
	    		else
	    		{
	    			queuename = "Topics|" + queuename;
	    		}
	    	}    		    
    	}
		catch (Exception e)
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
    	// Applied even after an exception, so whatever queuename holds at that point still passes
    	// through checkMultipleQueues before it is returned.
    	queuename = CAMQUtils.checkMultipleQueues(queuename);
    	MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSender:getQueueName:Queue Name: " + queuename);
    	return queuename;
    }
}
