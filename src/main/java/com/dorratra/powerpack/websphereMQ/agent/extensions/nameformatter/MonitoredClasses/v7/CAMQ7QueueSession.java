/*
 * Names the host, queue manager and destination for a JMS session object taken from the invocation
 * data. Host and queue manager are read from the session's JMS properties, and "localhost" is used
 * when no host is set and the connection mode property is "0". The queue name comes from the
 * session's message listener destination when one is found, and otherwise from its activation
 * spec. It is returned without the "Queues|" or "Topics|" prefix or the dynamic-queue grouping
 * that the sender formatter applies. Each method logs any exception and returns the value its name
 * field last held.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

public class CAMQ7QueueSession extends PlaceHolder{
    @Override
    public String getHostName(InvocationData invocationdata)
    {
    	Object mqObject  = invocationdata.getInvocationObject();
		
		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getHostName:mqSessionClass: " + mqSessionClass.getName());
		
		try 
		{
			hostname = CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_HOST_NAME");
			// An empty or null host with connection mode "0" becomes "localhost"; a non-empty host
			// is kept as read.
			if((hostname == null || hostname.equals("")) && CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_CONNECTION_MODE").equals("0"))
			{
				hostname = "localhost";
			}
		} 
		catch (Exception e) 
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSession:getHostName:Exception:" + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}	
    	MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getHostName:Host Name: " + hostname);
		return hostname;
    }
    
    @Override
    public String getQueueManagerName(InvocationData invocationdata)
    {
		Object mqObject  = invocationdata.getInvocationObject();
		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueManagerName:mqSessionClass: " + mqSessionClass.getName());

		try 
		{
			// There is no fallback here: a missing property is returned unchanged.
			qmname =  CAMQUtils.getJMSObjectProperty(mqObject, "XMSC_WMQ_QUEUE_MANAGER");
		} 
		catch (Exception e) 
		{
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueManagerName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
    	MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueManagerName:Queue Manager Name: " + qmname);
    	return qmname;
    }
	
    @Override
    public String getQueueName(InvocationData invocationdata)
    {
		Object mqObject  = invocationdata.getInvocationObject();
		Class mqSessionClass = mqObject.getClass();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueName:mqSessionClass: " + mqSessionClass.getName());
		
		try
		{
			// A non-null listener destination takes priority; the activation spec is consulted
			// only when it is null.
			Object listenerDestination = CAMQUtils.getMQJMSListenerDestination(mqObject);
	        if (listenerDestination != null)
	        {
	        	Class listenerDestinationClass = listenerDestination.getClass();
		        String listenerDestinationClassName = listenerDestinationClass.getName();
		        // Only these three destination classes set queuename. A listener destination of
		        // any other class, a topic for instance, leaves queuename with its previous value.
		        if (listenerDestinationClassName.equals("com.ibm.msg.client.jms.admin.JmsDestinationImpl") || 
		        		listenerDestinationClassName.equals("com.ibm.mq.jms.MQDestination"))
		        {
		        	queuename = CAQueueUtils.getDestinationQueueName(listenerDestination);
		        }
		        else if (listenerDestinationClassName.equals("com.ibm.mq.jms.MQQueue"))
		        {
		        	queuename = CAQueueUtils.getJMSBaseQueueName(listenerDestination);
		        }
	        }
	        else
	        {
	        	// No listener destination: fall back to the activation spec
	        	queuename = CAQueueUtils.getActivationSpecDestinationQueueName(mqObject);
	        }
		}
		catch (Exception e)
		{
			// On failure the method still returns queuename, so the caller gets whatever value was
			// held before the failing step.
			MQPPLog.getLogger().warn(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueName:Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
    	MQPPLog.getLogger().debug(MQPPLog.getModule(),"CAMQ7QueueSession:getQueueName:Queue Name: " + queuename);
    	return queuename;
    }  
}
