/*
 * Runs after an MQ GET returns: it clears the feedback markers the send tracers stamp, and when
 * the current trace is propagated it registers the received message and correlation IDs with the
 * agent. GETs on the agent's own handshake and discovery queues, on excluded queues, or ending
 * with reason code 2033 are not registered.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataWriter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeReader;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This instrumentation traces MQ GET events.
 */

public class MQGetTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants
{
	/**
	 * Per-instance log channel; every exception caught in ITracer_finishTrace is logged here at
	 * debug level.
	 */
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

	public static final Module kModule = new Module("MQGetTransactionTracer");
	
	/* Initialize the refection variables used frequently in MQ agent */
	 static
	 {
			        	
		 	// Runs once, when the class is first loaded, initialising the reflection helpers with
		 	// the loading thread's context class loader.
		 	ClassLoader classloader = Thread.currentThread().getContextClassLoader();
	    	MQClassLoaderUtil.initialize(classloader);
	    	
	    	Reflection.initialise(classloader);
	    	
	    	// Initialize queue discovery processor, if queue discovery is enabled
	    	if(TraceProperties.shouldStartDiscovery()) 
	    	{	    		
	    		// Called only to create the discovery singleton early; the returned instance is
	    		// not kept.
	    		MQDiscoveryDataProcessor.getInstance();
	    	}
	    	
	 }
	
	public MQGetTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
		fLogger.debug(kModule, "Inside MQGetTransactionTracer consutructor");		
	}
	
	/**
	 * This method is unsupported and will always return null.  
	 */
	protected IDataAccumulator createDataAccumulator(String name) 
	{
		return null;
	}

	/**
	 * Start does nothing but log; message IDs are only readable once the GET has filled the
	 * message.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		fLogger.debug(kModule, "Inside ITracer_startTrace");
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		fLogger.debug(kModule, "Inside ITracer_finishTrace");
		
		try
		{
			boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
			
			fLogger.debug(kModule,"traceOn..:"+traceOn);
			
			// Parameter 0 is the message buffer filled by the GET.
			Object mqMessage = data.getInvocationParameterAsObject(0);
			
			if(TraceProperties.shouldTraceMQSYSVIEW()) 
			{
				int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
				
				// Only the two marker values are cleared, leaving application-set feedback
				// unchanged.
				if(feedback == 99990001 || feedback == 99990000)
				{						
					// set the feedback to reset(0000)
					MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 0);					
				}				
			}
			
			if(traceOn)
			{
				// MQ QUEUE object
				Object object = data.getInvocationObject();
				
				// Get Handshake/Discovery agent read queue object
				Object handShakeQueue = HandshakeReader.getReadQueue();
				Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
				
				// Identity comparison against the agent's own queue objects, so only those exact
				// instances are skipped, not other handles to the same queue names.
				if(object == handShakeQueue || object == discoveryQueue)
				{
					fLogger.debug(kModule, "Invocation object is Handshake queue, no MQ correlated transaction trace");
					return;
				}
				
				
				String queueName = MQTransactionTracerUtil.getQueueName(object);
				
				String queueManagerName = MQTransactionTracerUtil.getQueueManagerName(object);
				
				// Check the transaction trace should be avoided for this queue
				if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName))
				{
					fLogger.debug(kModule, queueName + " is in exclude list to avoid mq tracing");
					return;		
				}
				
				// Read from the queue object after the call, so it reflects the outcome of this
				// GET.
				int reasonCode = MQTransactionTracerUtil.getMQReasonCode(object);
				
				// No correlation when no message was available (reason code 2033)
				if(reasonCode != 2033)
				{	
					String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage); 
					
					String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage); 
					
					// Adding the correlationID for transaction trace(Local/Same agent)
					MQTransactionTracerUtil.addToCorrelation(getAgent(),messageID,correlationID);
				}				
			}														
		}
		catch(Exception e)
		{			
			fLogger.debug(kModule, e.getMessage(), e);			
		}
	}
}
