/*
 * Instruments JMS send and publish calls, acting only when the MQ provider version reported for
 * the producer is 7. Both callbacks decode the message, destination and time-to-live from the
 * overload's parameter count. At start the code enables MQMD writing on the destination, may stamp
 * a feedback marker, and for non-local queues may set the report bit and reply-to queue. At finish
 * it clears that marker, registers the message and correlation IDs with the agent, and for local
 * queues sends a dummy message through the session. Queue-type work happens only when
 * cross-process tracing is on and all queue manager agents are reported as monitored.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeManager;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.MQMonitorAgentsMonitor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Hashtable;

/**
 * This instrumentation is used for tracing MQRFH2 enabled
 * JMS clients (send/publish)
 */

public class JMSSendTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants
{
	/**
	 * Per-instance log channel; every exception caught in this class ends up here at debug level.
	 */
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

	/**
	 * Module tag passed with each log call so output can be attributed to this tracer.
	 */
	public static final Module kModule = new Module("JMSSendTransactionTracer");
	
	/* Initialize the refection variables used frequently in MQ agent */
	 static
	 {
		        	
		 	// Runs once, when the class is first loaded, using the context class loader of
		 	// whichever thread triggers that load.
		 	ClassLoader classloader = Thread.currentThread().getContextClassLoader();
	    	MQClassLoaderUtil.initialize(classloader);
	    	Reflection.initialise(classloader);
	    	
	    	// Initialize handshake manager if cross process transaction tracing
	    	if(TraceProperties.shouldTraceMQCPT()) 
	    	{	    		
	    		// Called only for its side effect of creating the singleton before the first
	    		// traced send.
	    		HandshakeManager.getInstance();    		
	    	}
	    	
	    	// Initialize queue discovery processor, if queue discovery is enabled
	    	if(TraceProperties.shouldStartDiscovery()) 
	    	{	    		
	    		MQDiscoveryDataProcessor.getInstance();
	    	}
	 }

	public JMSSendTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
		fLogger.debug(kModule, "Inside JMSSendTransactionTracer consutructor");
		
	}
	
	/**
	 * This method is unsupported and will always return null.  
	 */
	protected IDataAccumulator createDataAccumulator(String name) 
	{
		// No accumulator is created, so this tracer reports no metric of its own; all its work is
		// in the start and finish callbacks.
		return null;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		fLogger.debug(kModule, "Inside ITracer_startTrace");
		
		// Any exception is caught and logged below, so a tracing failure never propagates into the
		// application's send call.
		try
		{
			
			Object jmsObject = data.getInvocationObject();
			
			fLogger.debug(kModule, "Invocation object class name: " + jmsObject.getClass().getName());	
			
			// Only MQ provider version 7 is traced
			int mqProviderVersion = MQTransactionTracerUtil.getMQProviderVersion(jmsObject);
									
			// Any other version makes the callback return without touching the message or
			// destination.
			if(mqProviderVersion == 7)
			{
			
				// Read per call; it decides which feedback marker is stamped and whether any
				// cross-process work is done.
				boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();				
				
				fLogger.debug(kModule,"traceOn..:"+traceOn);				
				
				boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
				
				boolean allQMMonitored = false;
				
				if(mqCrossProcessFlag) 
				{
					// Now we should make sure all queue manager agent is interconnected 
					allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();		
				}
			
				Object jmsMessage  = null;				
				Object jmsDestination = null;				
				
				long timeToLive = 0;
				
				// The count selects the overload; for example, send(destination, message, mode,
				// priority, ttl) has 5, so the message is index 1, the destination index 0 and ttl
				// index 4. For 1 or 4 the destination comes from the producer itself. Any other
				// count leaves message and destination null and timeToLive 0.
				int parameterCount = data.getInvocationParameterCount();
				
				// send/publish (Message message) 
				// send/publish (Message message, int deliveryMode, int priority, long timeToLive) 
							
				if(parameterCount == 1 || parameterCount == 4)
				{	
					jmsMessage = data.getInvocationParameterAsObject(0);
					jmsDestination = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);	
					
					if(parameterCount == 4) 
					{	
						// Unboxes the boxed long parameter.
						timeToLive = (Long)data.getInvocationParameterAsObject(3);										
					}			
				}					
				// send/publish (Destination destination, Message message)  
				// send/publish (Destination destination, Message message, int deliveryMode, int priority, long timeToLive) 
				else if(parameterCount == 2 || parameterCount == 5)
				{
					jmsMessage = data.getInvocationParameterAsObject(1);
					jmsDestination = data.getInvocationParameterAsObject(0);
					
					if(parameterCount == 5) 
					{	
						timeToLive = (Long)data.getInvocationParameterAsObject(4);										
					}
				}
				
				// enable writing of the MQMD on the destination
				MQTransactionTracerUtil.setJMSDestinationBooleanProperty(jmsDestination, "mdWriteEnabled",true);
				
				// A marker is stamped only when the message type is not 4 and feedback is still 0,
				// so an existing non-zero feedback is never overwritten; finishTrace resets these
				// markers to 0.
				if(TraceProperties.shouldTraceMQSYSVIEW()) 
				{
					int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage,"JMS_IBM_MQMD_Feedback");
					
					int messageType = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_MsgType");
					
					if((messageType != 4) && (feedback == 0))
					{						
						if(traceOn)
						{
							// set the feedback as transaction traced (0001)
							MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback", 99990001);
						}
						else
						{
							// set the feedback as transaction not traced (0000)
							MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback", 99990000);
						}
					}				
				}
				
				// All three conditions must hold; if any is false the message is sent without
				// report-bit changes.
				if(traceOn && mqCrossProcessFlag && allQMMonitored)
				{
					String queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestination);
					String queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject,"XMSC_WMQ_QUEUE_MANAGER");
					
					// A null or blank destination name skips queue handling entirely.
					if(queueName != null && queueName.trim().length() != 0)
					{
						if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName))
						{
							// Returns from the whole callback; any feedback marker stamped above
							// stays on the message until finishTrace clears it.
							return;		
						}
						
						Hashtable props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject);
						
						if(props != null)
						{
							// The second argument is passed as null here and in finishTrace.
							QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(jmsDestination, null, queueName, props);
							
							queueStartTrace(queueVO, jmsMessage, jmsDestination, jmsObject, timeToLive);
						}		
					}
				}
				
				
			}
		}
		catch(Exception e)
		{
			fLogger.debug(kModule, e.getMessage(), e);			
		}
		
		
	}

	/**
	 * Resolves the effective queue type, definition type and name, following an alias to its base
	 * queue. Only the final branch changes the message; the other branches just log.
	 */
	private void queueStartTrace(QueueVO queueVO, Object jmsMessage, Object jmsDestination, Object jmsObject, long timeToLive) 
	{
		try
		{	
			if(queueVO != null)
			{
				int qType = queueVO.getQueueType();
			
				// Stays -1 for non-local, non-alias queues, so the dynamic-queue branch cannot
				// match them.
				int qDefinitionType = -1;
						
				// local queue
				if(qType == 1)
				{
					qDefinitionType = queueVO.getQueueDefinitionType();
				}
				
				String qName = queueVO.getQueueName();
				
				// alias queue: use the base queue
				if(qType == 3)
				{
					// For an alias all three values are replaced by those of the base queue, so an
					// alias over a local queue is then handled as local.
					qType = queueVO.getBaseQueueType();
					
					qDefinitionType = queueVO.getBaseQueueDefinitionType();
						
					qName = queueVO.getBaseQueueName();
				} 
				
				// No transaction trace for system administrative activity queue.
				if("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName))
				{
					fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");				
				}
				// No transaction trace for Permanent and Temp Dynamic queues
				else if(qDefinitionType == 2 || 
						qDefinitionType == 3)
				{
					fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
				}
				// Local definition or local/remote definition
				else if(qType == 1)
				{				
					// Nothing is changed on the message here; the dummy message for local queues
					// is sent in queueFinishTrace after the real send completes.
					fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");			
				}						
				else 
				{
					fLogger.debug(kModule, "Q Type is REMOTE or Other, will set the activity bit");
					// Remote and other queue types get the report bit and reply-to queue set
					// before the send, which is why queueFinishTrace has no branch for them.
					MQTransactionTracerUtil.setJMSReportbitAndReplyToQueue(jmsMessage, jmsDestination);						
				}					
			}
		}
		catch(Exception e)
		{
			fLogger.debug(kModule, e.getMessage(), e);			
		}		
	}

	/**
	 * Decodes parameters exactly as ITracer_startTrace does; traceOn and the monitoring flag are
	 * read again rather than carried over from start.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		fLogger.debug(kModule, "Inside ITracer_finishTrace");
		
		try
		{
			Object jmsObject = data.getInvocationObject();
			
			// Only MQ provider version 7 is traced
			int mqProviderVersion = MQTransactionTracerUtil.getMQProviderVersion(jmsObject);
									
			if(mqProviderVersion == 7)
			{
				boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();				
				
				fLogger.debug(kModule,"traceOn..:"+traceOn);				
				
				boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
				
				boolean allQMMonitored = false;
				
				if(mqCrossProcessFlag) 
				{
					// Now we should make sure all queue manager agent is interconnected 
					allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();		
				}
			
				Object jmsMessage  = null;				
				Object jmsDestination = null;				
				
				long timeToLive = 0;
				
				int parameterCount = data.getInvocationParameterCount();
				
				// send/publish (Message message) 
				// send/publish (Message message, int deliveryMode, int priority, long timeToLive) 
							
				if(parameterCount == 1 || parameterCount == 4)
				{	
					jmsMessage = data.getInvocationParameterAsObject(0);
					jmsDestination = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);	
					
					if(parameterCount == 4) 
					{	
						timeToLive = (Long)data.getInvocationParameterAsObject(3);										
					}			
				}					
				// send/publish (Destination destination, Message message)  
				// send/publish (Destination destination, Message message, int deliveryMode, int priority, long timeToLive) 
				else if(parameterCount == 2 || parameterCount == 5)
				{
					jmsMessage = data.getInvocationParameterAsObject(1);
					jmsDestination = data.getInvocationParameterAsObject(0);
					
					if(parameterCount == 5) 
					{	
						timeToLive = (Long)data.getInvocationParameterAsObject(4);										
					}
				}
				
				if(TraceProperties.shouldTraceMQSYSVIEW()) 
				{
					int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessage,"JMS_IBM_MQMD_Feedback");
					
					// Only the two marker values are reset, so feedback set by the application
					// itself is left intact.
					if(feedback == 99990001 || feedback == 99990000)
					{						
						// set the feedback as reset(0000)
						MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessage, "JMS_IBM_MQMD_Feedback", 0);					
					}				
				}
								
				// Correlation registration needs only traceOn; the cross-process flag gates just
				// the dummy-message step further down.
				if(traceOn)
				{									
					String queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestination);
					String queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject,"XMSC_WMQ_QUEUE_MANAGER");
					
					if(queueName != null && queueName.trim().length() != 0)
					{					
						if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName))
						{
							return;		
						}
						
						// Adding the correlationID for transaction trace(Local/Same agent)
						{
							String messageID = MQTransactionTracerUtil.getJMSMessageID(jmsMessage); 
							
							String correlationID = MQTransactionTracerUtil.getJMSCorrelationID(jmsMessage); 
							
							// Runs after the send, when the JMS provider has assigned the message
							// ID.
							MQTransactionTracerUtil.addToCorrelation(getAgent(),messageID,correlationID);							
						}
						
						// Same gate as the report-bit step in ITracer_startTrace.
						if(mqCrossProcessFlag && allQMMonitored)
						{	
							Hashtable props = MQTransactionTracerUtil.getJMSPropertiesObject(jmsObject);
							
							if(props != null)
							{
								QueueVO queueVO = MQTransactionTracerUtil.getQueueVO(jmsDestination, null, queueName, props);
								
								queueFinishTrace(queueVO, jmsMessage, jmsObject, timeToLive);
							}		
						}
						
					}									
				}			
				
			}
		}
		catch(Exception e)
		{
			fLogger.debug(kModule, e.getMessage(), e);			
		}	
	}

	/**
	 * Mirrors the queue classification of queueStartTrace; here only local queues, including
	 * alias-over-local, lead to an action.
	 */
	private void queueFinishTrace(QueueVO queueVO, Object jmsMessage,	Object jmsObject, long timeToLive) 
	{
		try
		{	
			if(queueVO != null)
			{
				int qType = queueVO.getQueueType();
			
				int qDefinitionType = -1;
						
				// local queue
				if(qType == 1)
				{
					qDefinitionType = queueVO.getQueueDefinitionType();
				}
				
				String qName = queueVO.getQueueName();
				
				// alias queue: use the base queue
				if(qType == 3)
				{
					qType = queueVO.getBaseQueueType();
					
					qDefinitionType = queueVO.getBaseQueueDefinitionType();
						
					qName = queueVO.getBaseQueueName();
				} 
				
				// No transaction trace for system administrative activity queue.
				if("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName))
				{
					fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no JMS transaction trace");				
				}
				// No transaction trace for Permanent and Temp Dynamic queues
				else if(qDefinitionType == 2 || 
						qDefinitionType == 3)
				{
					fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no JMS transaction trace");
				}
				// Local definition or local/remote definition
				else if(qType == 1)
				{				
					Object jmsSessionObject = MQTransactionTracerUtil.getJMSSessionObject(jmsObject);
					
					// The dummy message is built from the queue details, the original message and
					// the same time-to-live, then sent through the producer's session.
					Object dummyJMSMessage = MQTransactionTracerUtil.createDummyJMSMessage(queueVO, jmsMessage, jmsSessionObject, timeToLive);			
					
					MQTransactionTracerUtil.sendDummyMessage(jmsSessionObject, dummyJMSMessage, timeToLive);	
					
					fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
				}
			}
		}
		catch(Exception e)
		{
			fLogger.debug(kModule, e.getMessage(), e);			
		}		
	}
}
