/*
 * Resolves the host, queue manager and destination names for an instrumented IBM MQ JMS producer
 * or consumer by reading private fields through reflection. Each method takes the invoked object
 * from the InvocationData and steps from the concrete sender, publisher, receiver or subscriber
 * class up to MQMessageProducer or MQMessageConsumer, where the fields are declared. From there it
 * reads the session or the destination. Host and queue manager names come from the session through
 * CAMQUtils. The destination name comes from the queue or topic object's base name and is prefixed
 * by kind. Results go into the inherited hostname, qmname and queuename fields, which are not
 * reset when a lookup throws.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

public class CAMQQueueSender extends PlaceHolder {
  /**
   * Reflective Field handles are static and filled lazily on first use. They are shared by every
   * instance and resolved against whichever class is seen first, and each stays null until its
   * lookup succeeds.
   */
  private static Field fMQSession_messageProducers = null;

  private static Field fMQSession_messageConsumers = null;

  /**
   * getDeclaredField only finds fields declared on the exact class it is called on, which is why
   * callers step up from the concrete subclasses before resolving these producer and consumer
   * handles.
   */
  private static Field fMQMessageProducer_session = null;

  private static Field fMQMessageProducer_queueSpec = null;

  /**
   * Spelled TopicSpec with a capital T, matching the field name looked up on the producer, unlike
   * the consumer's topicSpec.
   */
  private static Field fMQMessageProducer_TopicSpec = null;

  private static Field fMQMessageProducer_queue = null;

  private static Field fMQMessageConsumer_session = null;

  private static Field fMQMessageConsumer_queueSpec = null;
	
  private static Field fMQMessageConsumer_topicSpec = null;

  private static Field fMQMessageConsumer_queue = null;

  /**
   * Resolved from the first queue object's class, or from its superclass for a temporary queue,
   * and then reused for every later queue object.
   */
  private static Field fJMS_MQQueue_baseQueueName = null;

  private static Field fJMS_MQTopic_baseTopicName = null;

  @Override
  public String getHostName(final InvocationData invocationdata) {
	// The invoked object is the traced producer or consumer; its session carries the connection
	// details.
	Object mqObject = invocationdata.getInvocationObject();
    Class mqQueueSenderClass = mqObject.getClass();
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getHostName:mqQueueSenderClass: " + mqQueueSenderClass.getName());

    try {
	  Object mqSessionObject = null;

	  // These four classes inherit the session field, so the class moves one level up. Any other
	  // class is left as it is; unless it is MQMessageProducer or MQMessageConsumer itself, no
	  // session is read and null is passed on to CAMQUtils.
	  if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber")){
        mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
	  }
	  

	if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")){
	  if(fMQMessageProducer_session == null){
	    fMQMessageProducer_session = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("session"));
	  }
	  mqSessionObject = fMQMessageProducer_session.get(mqObject);
	}
	else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")){
	  if(fMQMessageConsumer_session == null){
	    fMQMessageConsumer_session = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("session"));
	  }
	  mqSessionObject = fMQMessageConsumer_session.get(mqObject);
	}
	
	  // Any reflection or lookup failure is caught below, and whatever hostname already held is
	  // still returned.
	  hostname = CAMQUtils.getMQSessionHostName(mqSessionObject);
	} catch(Exception e){
      MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSender:getHostName:Exception: " + e.getMessage());
      MQPPLog.getLogger().debug(e);
	}
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getHostName:Host Name: " + hostname);
    return hostname;
  }

  @Override
  public String getQueueManagerName(final InvocationData invocationdata) {
    Object mqObject = invocationdata.getInvocationObject();
    Class mqQueueSenderClass = mqObject.getClass();
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueManagerName:mqQueueSenderClass: " + mqQueueSenderClass.getName());

    try {
      Object mqSessionObject = null;
	  
	  if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber")){
        mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
	  }

	if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")){
	  if(fMQMessageProducer_session == null){
	    fMQMessageProducer_session = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("session"));
	  }
	  mqSessionObject = fMQMessageProducer_session.get(mqObject);
	}
	else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")){
	  if(fMQMessageConsumer_session == null){
	    fMQMessageConsumer_session = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("session"));
	  }
	  mqSessionObject = fMQMessageConsumer_session.get(mqObject);
	}
	  
      // The session's own queue manager name is tried first. When it is null or only whitespace,
      // such as "   ", the name is read from the session's queue manager object instead.
      qmname = CAMQUtils.getMQSessionQueueManagerName(mqSessionObject);

	  if (qmname == null || qmname.trim().length() == 0) {
	    Object mqQueueManagerObject = CAMQUtils.getMQSessionQueueManager(mqSessionObject);
   	    qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
	  }
	} catch(Exception e){
      MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSender:getQueueManagerName:Exception: " + e.getMessage());
      MQPPLog.getLogger().debug(e);
	}
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueManagerName:Queue Manager Name: " + qmname);
    return qmname;
  }
  
  @Override
  public String getQueueName(final InvocationData invocationdata) {
	// Starts as a queue, and only the topic publisher and subscriber classes switch it to false.
	// It decides both the fallback path further down and whether the Queues| or Topics| prefix is
	// used.
	boolean isQueue=true;
    Object mqObject = invocationdata.getInvocationObject();
    Class mqQueueSenderClass = mqObject.getClass();
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueName:mqQueueSenderClass: " + mqQueueSenderClass.getName());

    try {
      Object jmsMQQueueObject = null;
      Object mqQueueObject = null;
      Object jmsMQTopicObject= null;
      Object mqSessionObject = null;

	  if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueSender") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQQueueReceiver")) {
		isQueue=true;
	    mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
	  }
	  else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicPublisher") || mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQTopicSubscriber")){
		isQueue=false;
		mqQueueSenderClass = mqQueueSenderClass.getSuperclass();
	  }
      // All three destination fields are resolved up front so that the loop below can reread them
      // without another lookup.
      if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageProducer")){
	    if(fMQMessageProducer_queueSpec == null){
	      fMQMessageProducer_queueSpec = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("queueSpec"));
	    }
	    if(fMQMessageProducer_queue == null){
	      fMQMessageProducer_queue = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("queue"));
	    }
  	    if(fMQMessageProducer_TopicSpec == null){
	      fMQMessageProducer_TopicSpec = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("TopicSpec"));
	    }
	    jmsMQQueueObject = fMQMessageProducer_queueSpec.get(mqObject);
		jmsMQTopicObject = fMQMessageProducer_TopicSpec.get(mqObject);
	    mqQueueObject = fMQMessageProducer_queue.get(mqObject);
	    // When either the queue spec or the queue is missing, the session is fetched. It is also
	    // kept for the queue manager fallback further down.
	    if(jmsMQQueueObject == null || mqQueueObject == null){
	      if(fMQMessageProducer_session == null){
		    fMQMessageProducer_session = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("session"));
		  }
	      mqSessionObject = fMQMessageProducer_session.get(mqObject);
	      if(mqSessionObject != null){
            Class mqSessionClass = mqSessionObject.getClass();
            String mqSessionClassName = mqSessionClass.getName();
            // Plain, queue and topic sessions sit one level below the class that declares
            // messageProducers, and the XA queue and XA topic sessions sit two levels below. For
            // example, an MQXAQueueSession needs getSuperclass() twice.
            if(mqSessionClassName.equals("com.ibm.mq.jms.MQXASession") || mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")){
            	mqSessionClass = mqSessionClass.getSuperclass();
            }
			else if(mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")){
				mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
			}  
			if(fMQSession_messageProducers == null){
	          fMQSession_messageProducers = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("messageProducers"));
	        }
            // A null vector here throws a NullPointerException, which ends in the outer catch.
            Vector messageProducers = (Vector)fMQSession_messageProducers.get(mqSessionObject);
            Enumeration en = messageProducers.elements();
			Object mqQueueSenderObject=null;
			// Each pass rereads the three fields and stops as soon as the queue spec is non-null.
			// If the vector is empty, the values read above stand.
			while(en.hasMoreElements()) {
			  mqQueueSenderObject = en.nextElement();
            
			  jmsMQQueueObject = fMQMessageProducer_queueSpec.get(mqObject);
   	          jmsMQTopicObject = fMQMessageProducer_TopicSpec.get(mqObject);
	          mqQueueObject = fMQMessageProducer_queue.get(mqObject);
			  if(jmsMQQueueObject != null)
			    break;
			}
		  } 
		}
	  }
	else if(mqQueueSenderClass.getName().equals("com.ibm.mq.jms.MQMessageConsumer")){
	    if(fMQMessageConsumer_queueSpec == null){
	      fMQMessageConsumer_queueSpec = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("queueSpec"));
	    }
	    if(fMQMessageConsumer_queue == null){
	      fMQMessageConsumer_queue = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("queue"));
	    }
	    if(fMQMessageConsumer_topicSpec == null){
	      fMQMessageConsumer_topicSpec = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("topicSpec"));
	    }

	    jmsMQQueueObject = fMQMessageConsumer_queueSpec.get(mqObject);
	    mqQueueObject = fMQMessageConsumer_queue.get(mqObject);
		jmsMQTopicObject = fMQMessageConsumer_topicSpec.get(mqObject);

	    // Same fallback as in the producer branch, using the consumer's field handles and the
	    // session's messageConsumers vector.
	    if(jmsMQQueueObject == null || mqQueueObject == null){
	      if(fMQMessageConsumer_session == null){
		    fMQMessageConsumer_session = MQClassLoaderUtil.accessible(mqQueueSenderClass.getDeclaredField("session"));
		  }
	      mqSessionObject = fMQMessageConsumer_session.get(mqObject);
	      if(mqSessionObject != null){
            Class mqSessionClass = mqSessionObject.getClass();
            String mqSessionClassName = mqSessionClass.getName();
            if(mqSessionClassName.equals("com.ibm.mq.jms.MQXASession") || mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")){
            	mqSessionClass = mqSessionClass.getSuperclass();
            }
			else if(mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")){
				mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
			}  
			if(fMQSession_messageConsumers == null){
	          fMQSession_messageConsumers = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("messageConsumers"));
	        }
            Vector messageConsumers = (Vector)fMQSession_messageConsumers.get(mqSessionObject);
            Enumeration en = messageConsumers.elements();
			Object mqQueueSenderObject=null;
			while(en.hasMoreElements()) {
			  mqQueueSenderObject = en.nextElement();
            
			  jmsMQQueueObject = fMQMessageConsumer_queueSpec.get(mqObject);
	          mqQueueObject = fMQMessageConsumer_queue.get(mqObject);
			  jmsMQTopicObject = fMQMessageConsumer_topicSpec.get(mqObject);
			  if(jmsMQQueueObject != null)
			    break;
			}
		  } 
		}
	}
	  
      // Holds either the MQ queue or, as a fallback, the session's queue manager
  	  Object mqQorQMObject=mqQueueObject;
	  // For a queue, only when both the spec and the queue are null is the session's queue manager
	  // used for the dynamic-queue test and the first call argument taken as the destination. For
	  // a topic, a null topic spec alone triggers the same swap.
	  if(isQueue) {	
		if((jmsMQQueueObject == null) && (mqQueueObject == null)) {
		  mqQorQMObject=CAMQUtils.getMQSessionQueueManager(mqSessionObject);
		  jmsMQQueueObject = invocationdata.getInvocationParameterAsObject(0);
	    }
	  } else {
		if(jmsMQTopicObject == null) {
		  mqQorQMObject=CAMQUtils.getMQSessionQueueManager(mqSessionObject);
		  jmsMQTopicObject = invocationdata.getInvocationParameterAsObject(0);
		}
	  }
	  
	  // A queue object takes precedence over a topic object when both are set. The name field is
	  // looked up on the queue class only once and then cached.
	  if(jmsMQQueueObject != null) {
        if(fJMS_MQQueue_baseQueueName == null){
          Class jmsMQQueueClass = jmsMQQueueObject.getClass();
           
          // Temporary queues inherit the name field from their superclass
          if(jmsMQQueueClass.getName().equals("com.ibm.mq.jms.MQTemporaryQueue")){
             jmsMQQueueClass = jmsMQQueueClass.getSuperclass();
          }       
          fJMS_MQQueue_baseQueueName = MQClassLoaderUtil.accessible(jmsMQQueueClass.getDeclaredField("baseQueueName"));
        }

        // The base name is trimmed, so a padded "ORDERS.IN   " becomes "ORDERS.IN". A null name
        // throws and lands in the catch.
        queuename = ((String)fJMS_MQQueue_baseQueueName.get(jmsMQQueueObject)).trim();
	  }
      else if (jmsMQTopicObject != null) {
		Class jmsMQTopicClass = jmsMQTopicObject.getClass();
         
        // Temporary topics inherit the name field from their superclass
		if(jmsMQTopicClass.getName().equals("com.ibm.mq.jms.MQTemporaryTopic")){
        	 jmsMQTopicClass = jmsMQTopicClass.getSuperclass();
		}
          
        if(fJMS_MQTopic_baseTopicName == null){
          fJMS_MQTopic_baseTopicName = MQClassLoaderUtil.accessible(jmsMQTopicClass.getDeclaredField("baseTopicName"));
        }
        queuename = ((String)fJMS_MQTopic_baseTopicName.get(jmsMQTopicObject)).trim();
      }
      // Dynamic queues are grouped under a single name
      if (isQueue && CAQueueUtils.isDynamicQueue(mqQorQMObject,queuename)) {
		queuename = "Queues|Dynamic Queues";
      }
      else if (isQueue) {
		// For example, ORDERS.IN becomes Queues|ORDERS.IN, while a topic named PRICES becomes
		// Topics|PRICES in the branch below.
		queuename = "Queues|" + queuename;
      } else {
		queuename = "Topics|" + queuename;
      }
    } catch(Exception e){
	  MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSender:getQueueName:Exception: " + e.getMessage(), e);
	  MQPPLog.getLogger().debug(e);
    }
    // Runs even after an exception, on whatever queuename holds at that point.
    queuename = CAMQUtils.checkMultipleQueues(queuename);
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSender:getQueueName:Queue Name: " + queuename);
    return queuename;
  }
}
