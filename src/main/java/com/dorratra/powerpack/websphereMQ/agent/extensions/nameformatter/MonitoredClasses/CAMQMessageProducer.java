/*
 * Resolves the host name, queue manager name and destination name for JMS message producers and,
 * as getQueueName shows, for consumers too. Host and queue manager names come from the private
 * "session" field through CAMQUtils, with a fallback to the session's queue manager when the name
 * is blank. The destination name is read from the queueSpec and topic-spec fields, preferring the
 * queue. It is then labelled as a dynamic queue, a "Queues|" name or a "Topics|" name. Field
 * handles are cached in statics, with separate caches for producer and consumer fields and shared
 * caches for the base-name fields.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

public class CAMQMessageProducer extends PlaceHolder {
	/**
	 * Producer and consumer fields are cached separately because each class declares its own
	 * fields. The base-name handles are shared and bound to the first destination class seen.
	 */
	private static Field fMQMessageProducer_session = null,fMQMessageProducer_queueSpec=null,fMQMessageProducer_TopicSpec=null,
			fMQMessageProducer_queue=null,
			fMQMessageConsumer_queueSpec=null,fMQMessageConsumer_topicSpec=null,fMQMessageConsumer_queue=null, 
			fJMS_MQQueue_baseQueueName=null,fJMS_MQTopic_baseTopicName=null;
	
	/**
	 * Get Host Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getHostName(InvocationData invocationdata) {		
		Object mqObject = invocationdata.getInvocationObject();
		Class mqMessageProducerClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getHostName:mqMessageProducerClass: " + mqMessageProducerClass.getName());

		try {
			if (fMQMessageProducer_session == null) {
				// The session field is looked up on the exact runtime class, so getHostName and
				// getQueueManagerName assume every object arriving here declares "session" itself.
				fMQMessageProducer_session = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("session"));
			}
			Object mqSessionObject = fMQMessageProducer_session.get(mqObject);
			this.hostname = CAMQUtils.getMQSessionHostName(mqSessionObject);
		} catch (Exception e) {
	          MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQMessageProducer:getHostName:Exception: "+e.getMessage());
	          MQPPLog.getLogger().debug(e);
		}

        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQJMSSession:getHostName:Host Name: "+this.hostname);		

		return this.hostname;
	}

	/**
	 * Get QueueManager Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqMessageProducerClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getQueueManagerName:mqMessageProducerClass: " + mqMessageProducerClass.getName());

		try {
			if (fMQMessageProducer_session == null) {
				fMQMessageProducer_session = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("session"));
			}
			Object mqSessionObject = fMQMessageProducer_session.get(mqObject);
			this.qmname = CAMQUtils.getMQSessionQueueManagerName(mqSessionObject);
			// A blank or null name from the session falls back to its queue manager object. For
			// example, "  " leads to a getQMName call.
			if (this.qmname == null || this.qmname.trim().length() == 0) {
				Object mqQueueManagerObject = CAMQUtils.getMQSessionQueueManager(mqSessionObject);
				this.qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			}	
		} catch (Exception e) {
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQMessageProducer:getQueueManagerName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}

        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:Queue Manager Name: "+this.qmname);		

		return this.qmname;
	}
	
	/**
	 * Get Queue Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getQueueName(InvocationData invocationdata) {
		boolean isQueue=true;
		Object mqObject = invocationdata.getInvocationObject();
		Class mqMessageProducerClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getQueueName:mqMessageProducerClass: " + mqMessageProducerClass.getName());

		// If the class matches neither name below, all three objects stay null and no name is
		// read. The dynamic check and prefixing still run on the current queuename, passing a null
		// queue object.
		Object jmsMQQueueObject=null,mqQueueObject=null,jmsMQTopicObject=null;
		try { 
			if(mqMessageProducerClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")){
				if (fMQMessageProducer_queueSpec == null) {
					fMQMessageProducer_queueSpec = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("queueSpec"));
				}
				if (fMQMessageProducer_queue == null) {
					fMQMessageProducer_queue = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("queue"));
				}
				if (fMQMessageProducer_TopicSpec == null) {
					// The producer's topic field is looked up as "TopicSpec" and the consumer's as
					// "topicSpec". All three lookups happen before any read, so one missing field
					// aborts the whole name update.
					fMQMessageProducer_TopicSpec = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("TopicSpec"));
				}
				jmsMQQueueObject = fMQMessageProducer_queueSpec.get(mqObject);
				jmsMQTopicObject = fMQMessageProducer_TopicSpec.get(mqObject);
				mqQueueObject = fMQMessageProducer_queue.get(mqObject);
			}
			else if(mqMessageProducerClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")){
				if (fMQMessageConsumer_queueSpec == null) {
					fMQMessageConsumer_queueSpec = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("queueSpec"));
				}
				if (fMQMessageConsumer_queue == null) {
					fMQMessageConsumer_queue = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("queue"));
				}
				if (fMQMessageConsumer_topicSpec == null) {
					fMQMessageConsumer_topicSpec = MQClassLoaderUtil.accessible(mqMessageProducerClass.getDeclaredField("topicSpec"));
				}
				jmsMQQueueObject = fMQMessageConsumer_queueSpec.get(mqObject);
				mqQueueObject = fMQMessageConsumer_queue.get(mqObject);
				jmsMQTopicObject = fMQMessageConsumer_topicSpec.get(mqObject);
			}			

			// Check if MQ Destination is of JMSMQQueue or of JMSMQTopic Type
			if (jmsMQQueueObject != null) {
				// The temporary-queue check runs only while the cache is empty; the resulting
				// Field is then reused for every later queue object.
				if (fJMS_MQQueue_baseQueueName == null) {
					Class jmsMQQueueClass = jmsMQQueueObject.getClass();
					// For a temporary queue the field is looked up on the superclass, since
					// getDeclaredField does not search inherited fields.
					if(jmsMQQueueClass.getName().equals("com.ibm.mq.jms.MQTemporaryQueue")){
						jmsMQQueueClass = jmsMQQueueClass.getSuperclass();
					}
					fJMS_MQQueue_baseQueueName = MQClassLoaderUtil.accessible(jmsMQQueueClass.getDeclaredField("baseQueueName"));
				}
				// A null base name makes trim throw a NullPointerException. It is caught below,
				// leaving queuename as it was before this call.
				this.queuename = ((String)fJMS_MQQueue_baseQueueName.get(jmsMQQueueObject)).trim();
				isQueue =true;
			} 
			else if(jmsMQTopicObject != null) {
				// Unlike the queue branch, the temporary-topic class check runs on every call,
				// though only the first result is cached.
				Class jmsMQTopicClass =jmsMQTopicObject.getClass();
				if(jmsMQTopicClass.getName().equals("com.ibm.mq.jms.MQTemporaryTopic")){
					jmsMQTopicClass = jmsMQTopicClass.getSuperclass();
				}
				if (fJMS_MQTopic_baseTopicName == null) {
					fJMS_MQTopic_baseTopicName = MQClassLoaderUtil.accessible(jmsMQTopicClass.getDeclaredField("baseTopicName"));
				}
				this.queuename = ((String)fJMS_MQTopic_baseTopicName.get(jmsMQTopicObject)).trim();
				isQueue =false;
			}
					
			// Only queues are checked for being dynamic. A queue named "ORDERS" becomes
			// "Queues|ORDERS", a topic "PRICES" becomes "Topics|PRICES", and every dynamic queue
			// shares "Queues|Dynamic Queues".
			if(isQueue && CAQueueUtils.isDynamicQueue(mqQueueObject, this.queuename)){
				this.queuename = "Queues|Dynamic Queues";
			}else if(isQueue) this.queuename = "Queues|" + this.queuename;
			else this.queuename = "Topics|" + this.queuename;		
		} catch (Exception e) {
	        // After a failure nothing is prefixed, and the method returns either the previous
	        // value or a bare trimmed name.
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQMessageProducer:getQueueName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}
		
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQMessageProducer:getQueueName:Queue Name: "+this.queuename);		

		return this.queuename;
	}	
}
