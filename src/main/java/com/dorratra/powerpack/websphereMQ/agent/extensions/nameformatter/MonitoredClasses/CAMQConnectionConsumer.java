/*
 * Resolves the host name, the queue manager name and a queue or topic name for an intercepted
 * connection consumer by reading its private "conn" and "dest" fields through reflection. Each
 * getter takes the instrumented object from InvocationData, reads the inner object through a Field
 * cached in a static, and passes it to the CAMQUtils, CAQueueManagerUtils or CAQueueUtils helpers.
 * Results are stored in the inherited hostname, qmname and queuename fields and then returned.
 * When any step throws, the exception is logged as a warning and the getter returns whatever that
 * field already held.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

public class CAMQConnectionConsumer extends PlaceHolder {
	/**
	 * Field handles are looked up lazily from the class of the first object that needs them and
	 * are then reused by every instance.
	 */
	private static Field fMQConnectionConsumer_conn = null,fMQConnectionConsumer_dest=null,
			fJMS_MQQueue_baseQueueName =null,fJMS_MQTopic_baseTopicName=null;
	
	/**
	 * Get Host Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getHostName(InvocationData invocationdata) {				
		Object mqObject = invocationdata.getInvocationObject();
		Class connConsumerClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQConnectionConsumer:getHostName:connConsumerClass: " + connConsumerClass.getName());

		try {
			if (fMQConnectionConsumer_conn == null) {
				// getDeclaredField only finds fields declared on that exact class, not inherited
				// ones, so the lookup fails if "conn" is declared on a superclass.
				fMQConnectionConsumer_conn = MQClassLoaderUtil.accessible(connConsumerClass.getDeclaredField("conn"));
			}
			Object mqConnectionObject = fMQConnectionConsumer_conn.get(mqObject);
			this.hostname = CAMQUtils.getMQConnectionHostName(mqConnectionObject);
		} catch (Exception e) {
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQConnectionConsumer:getHostName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}
		
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQConnectionConsumer:getHostName:Host Name: "+this.hostname);		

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
		Class connConsumerClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQConnectionConsumer:getQueueManagerName:connConsumerClass: " + connConsumerClass.getName());

		try {
			if (fMQConnectionConsumer_conn == null) {
				fMQConnectionConsumer_conn = MQClassLoaderUtil.accessible(connConsumerClass.getDeclaredField("conn"));
			}
			Object mqConnectionObject = fMQConnectionConsumer_conn.get(mqObject);
			this.qmname = CAMQUtils.getMQConnectionQueueManagerName(mqConnectionObject);
			// A null or blank name falls back to the connection's queue manager object. For
			// example, "   " trims to length 0, so the name is taken from
			// CAQueueManagerUtils.getQMName instead.
			if (this.qmname == null || this.qmname.trim().length() == 0) {
				Object mqQueueManagerObject = CAMQUtils.getMQConnectionQueueManager(mqConnectionObject);
				this.qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			}	
		} catch (Exception e) {
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQConnectionConsumer:getQueueManagerName:Exception: "+e.getMessage());
		        MQPPLog.getLogger().debug(e);
		}
		       
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQConnectionConsumer:getQueueManagerName:Queue Manager Name: "+this.qmname);		

		return this.qmname;
	}
	
	/**
	 * Get Queue Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getQueueName(InvocationData invocationdata) {
		// Defaults to true, so a destination of neither matched class still gets the "Queues|"
		// prefix, applied to whatever queuename already held.
		boolean isQueue = true;
		Object mqObject = invocationdata.getInvocationObject();
		Class connConsumerClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQConnectionConsumer:getQueueName:connConsumerClass: " + connConsumerClass.getName());

		try {

			// Get Destination Object
			if (fMQConnectionConsumer_dest == null) {
				fMQConnectionConsumer_dest = MQClassLoaderUtil.accessible(connConsumerClass.getDeclaredField("dest"));
			}
			Object destObject =fMQConnectionConsumer_dest.get(mqObject);

			Class destClass= destObject.getClass();
			String destClassName = destClass.getName();

			// The class name must match exactly, so a subclass of either destination class takes
			// neither branch.
			if (destClassName.equals("com.ibm.mq.jms.MQQueue")){ 
				isQueue = true;
				if (fJMS_MQQueue_baseQueueName == null) {
					fJMS_MQQueue_baseQueueName = MQClassLoaderUtil.accessible(destClass.getDeclaredField("baseQueueName"));
				}
				// Trimming drops the surrounding blanks, so "ORDERS   " becomes "ORDERS" before
				// the prefix is added.
				this.queuename = ((String)fJMS_MQQueue_baseQueueName.get(destObject)).trim();
			}
			else if (destClassName.equals("com.ibm.mq.jms.MQTopic")) { 
				isQueue = false;
				if (fJMS_MQTopic_baseTopicName == null) {
					fJMS_MQTopic_baseTopicName = MQClassLoaderUtil.accessible(destClass.getDeclaredField("baseTopicName"));
				}
				this.queuename = ((String)fJMS_MQTopic_baseTopicName.get(destObject)).trim();
			}
			
			// The connection is read here only to reach its queue manager, which the dynamic-queue
			// check below needs.
			if (fMQConnectionConsumer_conn == null) {
				fMQConnectionConsumer_conn = MQClassLoaderUtil.accessible(connConsumerClass.getDeclaredField("conn"));
			}
			Object mqConnectionObject = fMQConnectionConsumer_conn.get(mqObject);
			Object mqQueueManagerObject = CAMQUtils.getMQConnectionQueueManager(mqConnectionObject);
			
			// Every dynamic queue collapses into the single name "Queues|Dynamic Queues". Other
			// queues become "Queues|ORDERS", and topics become "Topics|PRICES" without any dynamic
			// check.
			if (isQueue && CAQueueUtils.isDynamicQueue(mqQueueManagerObject, this.queuename)){ 
				this.queuename = "Queues|Dynamic Queues"; 
			}						
			else if(isQueue) this.queuename = "Queues|" + this.queuename;
			else this.queuename = "Topics|" + this.queuename;
		} catch (Exception e) {
	        // If the catch is reached, neither prefix has been applied, so queuename holds either
	        // its earlier value or a trimmed name without a prefix.
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQConnectionConsumer:getQueueName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}

        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQConnectionConsumer:getQueueName:Queue Name: "+this.queuename);		

		return this.queuename;
	}

}
