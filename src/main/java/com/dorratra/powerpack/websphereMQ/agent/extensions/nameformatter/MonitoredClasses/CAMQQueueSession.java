/*
 * Resolves the host, queue manager and queue names when the instrumented object is an IBM MQ JMS
 * session itself rather than a producer or consumer. Host and queue manager names come from
 * passing the session straight to CAMQUtils, with the same blank-name fallback to the queue
 * manager object. The queue name is read by reflection from the session's message listener, whose
 * jmsDest field holds the destination. The trimmed base name of that destination is returned.
 * Field handles are static and cached on first use, and any failure is logged without resetting
 * the inherited name fields.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQQueueSession extends PlaceHolder {
  private static Field fMQSession_messageListener = null;
  
  /**
   * Resolved on the listener's runtime class the first time a listener is seen, then reused for
   * every later listener.
   */
  private static Field fMDBWrapper_jmsDest = null;
  
  private static Field fJMS_MQQueue_baseQueueName = null;

  @Override
  public String getHostName(final InvocationData invocationdata) {
	Object mqObject = invocationdata.getInvocationObject();
    Class mqSessionClass = mqObject.getClass();
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getHostName:mqSessionClass: " + mqSessionClass.getName());

    try {
	  // The invoked object is the session, so it goes to CAMQUtils directly, without the field
	  // walk the sender needs.
	  hostname = CAMQUtils.getMQSessionHostName(mqObject);
	} catch(Exception e){
      MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSession:getHostName:Exception: " + e.getMessage());
      MQPPLog.getLogger().debug(e);
	}
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getHostName:Host Name: " + hostname);
    return hostname;
  }

  @Override
  public String getQueueManagerName(final InvocationData invocationdata) {
    Object mqObject = invocationdata.getInvocationObject();
    Class mqSessionClass = mqObject.getClass();
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:mqSessionClass: " + mqSessionClass.getName());

    try {
	  qmname = CAMQUtils.getMQSessionQueueManagerName(mqObject);

	  // Covers a null or whitespace-only name by asking the session's queue manager object for its
	  // name.
	  if (qmname == null || qmname.trim().length() == 0) {
	    Object mqQueueManagerObject = CAMQUtils.getMQSessionQueueManager(mqObject);
   	    qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
	  }
	} catch(Exception e){
      MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:Exception: " + e.getMessage());
      MQPPLog.getLogger().debug(e);
	}
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueManagerName:Queue Manager Name: " + qmname);
    return qmname;
  }
  
  @Override
  public String getQueueName(final InvocationData invocationdata) {
    Object mqObject = invocationdata.getInvocationObject();
    Class mqSessionClass = mqObject.getClass();
    String mqSessionClassName = mqSessionClass.getName();
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueName:mqSessionClass: " + mqSessionClassName);

    // Moves to the class that declares messageListener: one level up for plain, queue and topic
    // sessions, and two levels up for XA queue and XA topic sessions. Any other class is searched
    // as it is.
    if(mqSessionClassName.equals("com.ibm.mq.jms.MQXASession") || mqSessionClassName.equals("com.ibm.mq.jms.MQQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQTopicSession")) {
      mqSessionClass = mqSessionClass.getSuperclass();
	} else if(mqSessionClassName.equals("com.ibm.mq.jms.MQXAQueueSession") || mqSessionClassName.equals("com.ibm.mq.jms.MQXATopicSession")) {
      mqSessionClass = mqSessionClass.getSuperclass().getSuperclass();
	}

    try {
      if(fMQSession_messageListener == null){
	    fMQSession_messageListener = MQClassLoaderUtil.accessible(mqSessionClass.getDeclaredField("messageListener"));
	  }
	  Object mdbWrapperObject = fMQSession_messageListener.get(mqObject);
	  // With no listener, or a listener whose jmsDest is null, queuename is left untouched and
	  // returned as it was.
	  if(mdbWrapperObject != null) {
        if(fMDBWrapper_jmsDest == null){
	      fMDBWrapper_jmsDest = MQClassLoaderUtil.accessible(mdbWrapperObject.getClass().getDeclaredField("jmsDest"));
	    }
	    Object jmsDestination = fMDBWrapper_jmsDest.get(mdbWrapperObject);
	    if(jmsDestination != null) {
	      if(fJMS_MQQueue_baseQueueName == null){
	        Class jmsDestinationClass = jmsDestination.getClass();

	        // Temporary queues inherit the name field from their superclass
	        if(jmsDestinationClass.getName().equals("com.ibm.mq.jms.MQTemporaryQueue")) {
				jmsDestinationClass = jmsDestinationClass.getSuperclass();
        	}

		    fJMS_MQQueue_baseQueueName = MQClassLoaderUtil.accessible(jmsDestinationClass.getDeclaredField("baseQueueName"));
		  }
		  // Unlike the sender, the name is returned trimmed but with no Queues| prefix and no
		  // multiple-queue check.
		  queuename = ((String)fJMS_MQQueue_baseQueueName.get(jmsDestination)).trim();
		}
	  }
	} catch(Exception e){
      MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueSession:getQueueName:Exception: " + e.getMessage());
      MQPPLog.getLogger().debug(e);
	}
    MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueSession:getQueueName:Queue Name: " + queuename);
    return queuename;
  }
}
