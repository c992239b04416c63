package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataWriter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeManager;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.HandshakeWriter;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.MQMonitorAgentsMonitor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer on MQ put calls. Before the put it marks the message so the trace can follow it across
 * queue managers. After the put it records message and correlation IDs and, for local queues,
 * sends a dummy message. It records no metric of its own.
 */
public class MQPutTransactionTracer extends ASingleMetricTracerFactory implements MQTransactionTracerConstants {

	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
	
	public static final Module kModule = new Module ("MQPutTransactionTracer");
	
	static {
		// Runs once at class load and binds the helpers to the thread context class loader. The
		// handshake and discovery singletons are created here only when their properties are on;
		// the returned instances are discarded.
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);
		if(TraceProperties.shouldTraceMQCPT()){
			HandshakeManager.getInstance();
		}
		if(TraceProperties.shouldStartDiscovery()){
			MQDiscoveryDataProcessor.getInstance();
		}
	}
    /**
     * @param agent agent
     * @param parameters parameters
     * @param probe probeIdentification
     * @param sampleTracedObject sampleTracedObject
     */
    public MQPutTransactionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    	super(agent, parameters, probe, sampleTracedObject);
    	fLogger.debug(kModule, "Inside MQPutTransactionTracer consutructor");
    }

	/**
	 * Returns null for every name; nothing is accumulated by this tracer.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}
	
	
    /**
     * @param tracerIndex tracerIndex
     * @param data invocationdata
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    	
    	fLogger.debug(kModule, "Inside ITracer_startTrace");
    	boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
    	fLogger.debug(kModule,  "traceOn..:" + traceOn);
    	
    	boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
    	boolean allQMMonitored = false ;
    	// allQMMonitored is queried only with cross-process tracing on. Otherwise it stays false
    	// and every cross-process branch below is skipped.
    	if (mqCrossProcessFlag) {
		    allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
    	}
        try {
          
      	  //get the invocation object
            Object object = data.getInvocationObject();
            QueueVO queueVO = null;
            Object mqMessage = null;
            Object mqPutMessageOptions = null;
 
             
      	    // A null invocation object throws here and ends in the catch at the bottom, which only
      	    // logs.
      	    String objectClassName = object.getClass().getName();
    		fLogger.debug(kModule, "Invocation object class name: " + objectClassName);
    		
    		mqMessage = getMQMessageObject(data);
    		if(TraceProperties.shouldTraceMQSYSVIEW()){
    			int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
    			int messageType = MQTransactionTracerUtil.getMQMessageType(mqMessage);
    			
        		// Feedback is marked only when the type is not 4 and the feedback is still 0, so
        		// an existing value is never overwritten. ITracer_finishTrace resets either marker
        		// back to 0 after the put.
        		if(messageType != 4 && feedback == 0){
            		if(traceOn){
            			MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 99990001);
            		}else{
            			MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 99990000);
            		}
            		
            	}
    		}
         	
      	    // if traceOn is false then we don't need to propagate the correlation headers
      	    if(traceOn){
      	    	
      	    	// Check whether it is MQDistributionList
      	    	if (objectClassName.equals("com.ibm.mq.MQDistributionList") ) {
  			        // For a distribution list the put options are parameter 1; the message is
  			        // parameter 0, as in getMQMessageObject.
  			        mqPutMessageOptions =  data.getInvocationParameterAsObject(1);  
  			        // On distribution list put set the option bits in putMessageOption object
  			        // so that the destination queue manager can start its transaction trace
  			     
  			        MQTransactionTracerUtil.updatePutMessageOptions(mqPutMessageOptions);
  			          			       
      		    	if (mqCrossProcessFlag && allQMMonitored) {
        			   Object distributionListQM = MQTransactionTracerUtil.getDistributionListQueueManager(object);
        			   String distributionListQMName =  MQTransactionTracerUtil.getDistributionListQueueManagerName(object);  
        			   Object [] distributionListItems = MQTransactionTracerUtil.getDistributionListItems(object);
      			       // Excluded items are skipped one by one, but a null QueueVO ends the whole
      			       // method.
      			       for (int i = 0 ; i < distributionListItems.length; i++) {
      			    	    String queueName = MQTransactionTracerUtil.getDistributionItemQueueName(object, distributionListItems[i]);
      			    	    String queueManagerName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(object, distributionListItems[i]);
      			    	    //Check to avoid if the queueName and queueManagerName is in the properties file for which we are not suppose to collect data
		    			    
      			    	    if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
      			    	    	continue;
      			    	    }
      			    	    //get the queueName and queueManagerName for the distributionItem object and get the MQQueue object
      			    	    //from distribution list queue manager, get the Queue definition type from the MQQueue object
      			    	    
      			    	    queueVO =  MQTransactionTracerUtil.getDistributionListItemQueueVO(object, distributionListItems[i], distributionListQM, distributionListQMName);
      			    	    // If an item's queue cannot be resolved, the message is treated as
      			    	    // bound for a remote queue: it gets the report bit and reply-to queue.
      			    	    // Later items are not examined.
      			    	    if (queueVO == null)  {			    	    	 
      			    	    	//fail safe mechanism set the activityReport option and replyToQ and assume it is remote queue
      			    	    	MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
      			    	    	return;
      			    	    }
      			    	    queueStartTrace(queueVO, mqMessage, MQTransactionTracerUtil.getDistributionListQueueManager(object));      			    	       			    	   
      			       }	    		    		    
      		    	}
  			    	
      	    	}else if (mqCrossProcessFlag && allQMMonitored) {
  	    	   // We are in MQQueue or MQQueueManager MQ V6 and V7
  	    	   
      	    	if(!(objectClassName.equals("com.ibm.mq.MQQueue") || objectClassName.equals("com.ibm.mq.MQSPIQueue") ||  
        	    	    objectClassName.equals("com.ibm.mq.MQDestination") || objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))) {
                    // Only these three queue manager class names are handled; any other class
                    // reaches no branch and nothing is done.
                    if (objectClassName.equals("com.ibm.mq.MQQueueManager") || objectClassName.equals("com.ibm.mq.MQSPIQueueManager") || objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
                    	   // Check output queue 
                      	   String queueName = "";
                    	   Object remoteQMName = null;
                      	   String queueManagerName = MQTransactionTracerUtil.getQMName(object);
                      	 
                      	   // Argument layout depends on the overload. With up to 5 parameters the
                      	   // queue name is at 0 and the remote QM name at 1. With more, both shift
                      	   // by one; the message sits at 2 or 4 respectively.
                      	   if (data.getInvocationParameterCount() <=5) {
                      		    queueName =  data.getInvocationParameterAsObject(0).toString().trim();
                      		    remoteQMName = data.getInvocationParameterAsObject(1);
                      	   } else{
                      		    queueName = data.getInvocationParameterAsObject(1).toString().trim();
                      		    remoteQMName = data.getInvocationParameterAsObject(2);
                      	   }
                      	   
                           
                      	   //Check to avoid if the queueName and queueManagerName is in the properties file for which we are not suppose to collect data
		    			    
                      	   if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
    			    	    return;
                      	   }
    			    
                      	   // A non-blank remote QM name that differs, ignoring case, from the
                      	   // connected QM's name means the target may be elsewhere. The report bit
                      	   // is then set without resolving the queue. A blank or equal name
                      	   // continues as a local lookup.
                      	   if (remoteQMName != null && remoteQMName.toString().trim().length() != 0 && !remoteQMName.toString().trim().equalsIgnoreCase(queueManagerName)) {
                      		   //Since the remote queue manager name is passed it might be a queue on the remote queue manager
                      		   //may not be a PERMANENT DYNAMIC type queue so we should set the activityReport Option and replyToQueue
                      		   MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
                      		   return;	
                      	   }
                      	   
                      	   //Since we have queueName and queueManagerInvoked get the QueueVO object and start transaction trace
                      	   queueVO = MQTransactionTracerUtil.getQueueVO(null, object, queueName, null);
                      	   queueStartTrace(queueVO, mqMessage, object);
                      	   
                        } 
      	    	    }else {
      	    	    	// Skip puts to the handshake queue and the discovery queue
      	    	 	    Object handshakeQueue = HandshakeWriter.getWriteQueue();
     				    Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
     				    // Compared by identity, so only the exact queue objects the agent's own
     				    // writers use are skipped. The agent's handshake and discovery messages
     				    // are never marked.
     				    if ((object == handshakeQueue) || (object == discoveryQueue)) {
     				    	return;
     				    }
     				    queueVO = MQTransactionTracerUtil.getQueueVO(object, null, null, null);	
     					String queueName = queueVO.getQueueName();
     					String queueManagerName = queueVO.getQmName();

     					//Check to avoid if the queueName and queueManagerName is in the properties file for which we are not suppose to collect data
		    			    
     					if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
	    			    	return;
     					}
     					
     					queueStartTrace (queueVO, mqMessage, MQTransactionTracerUtil.getQueueManager(object));
      	    	    	
      	    	    }
      	    	
         	   
	    	}
      	    	
      	    }
        }catch(Exception e) {
        	fLogger.debug(kModule, e.getMessage(), e);
        }
    }
    
    /**
     * Runs before the put and does nothing for a null QueueVO. An alias (type 3) is judged by its
     * base queue. The activity queue and definition types 2 and 3 are left alone. Type 1 is only
     * logged here, because its dummy message is sent in queueFinishTrace. Every other type gets
     * the report bit and reply-to queue.
     */
    private void queueStartTrace (QueueVO queueVO, Object mqMessage, Object mqQueueManager) {
    	try{
    		// Check QTYPE and TYPE of the invoked queue
	    	if (queueVO != null ) {
	    		int qType =  queueVO.getQueueType();
	    		// Stays -1 unless the queue is type 1 or the base queue supplies a value, so only
	    		// those can match the dynamic check.
	    		int qDefinitionType = -1;
	    		if (qType == 1) {
		    	    qDefinitionType = queueVO.getQueueDefinitionType();
	    		}
	    		String qName = queueVO.getQueueName();
	    		
	    		// check for Base Queue 
	    		if (qType == 3) {

    				qType =  queueVO.getBaseQueueType();
    				qDefinitionType = queueVO.getBaseQueueDefinitionType();
    				qName = queueVO.getBaseQueueName();
    			}	    	
	    		
	    		// Compared ignoring case; messages to this queue are never marked.
	    		if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
	    			fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
	    			
	    		} else if ((qDefinitionType == 2) || (qDefinitionType == 3)) {
	    			     fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");
	    				 //Permanent Dynamic Queue or Temporary Queue do nothing
	    		} else if (qType == 1 ) {
	    	    		fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, will send dummy message...");
	    	    } else {
	    			// REMOTE Queue Type Or Others --- so set the report bit and ReplyToQ
	    	    	fLogger.debug(kModule, "Q Type is REMOTE or Other, will set the activity bit");
	    	    	MQTransactionTracerUtil.setReportbitAndReplyToQueue(mqMessage);
	    		}
	    	}
    	}catch(Exception e) {
    		fLogger.debug(kModule, e.getMessage(), e);
    	}
    }
    
    /**
     * @param tracerIndex tracerIndex
     * @param data invocationdata
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	fLogger.debug(kModule, "Inside ITracer_finishTrace");
    	boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
    	fLogger.debug(kModule,  "traceOn..:" + traceOn);
    	
    	boolean mqCrossProcessFlag = TraceProperties.shouldTraceMQCPT();
    	boolean allQMMonitored = false ;
    	if (mqCrossProcessFlag) {
		    allQMMonitored = MQMonitorAgentsMonitor.getInstance(fLogger).isAllMQMonitored();
    	}
        try {          
     	    Object object = data.getInvocationObject();
     	    Object mqQueueManager = null;
     	    QueueVO queueVO = null;
     	    Object mqMessage = null;
     	   
    	    String objectClassName = object.getClass().getName();
    	   
           
    	    mqMessage = getMQMessageObject(data);
    	    
    	    if(TraceProperties.shouldTraceMQSYSVIEW()){
    	    	int feedback = MQTransactionTracerUtil.getMQMessageFeedback(mqMessage);
    	    	
        		// Undoes the marker from ITracer_startTrace, and only if the feedback still equals
        		// one of the two values written there.
        		if(feedback == 99990001 || feedback == 99990000){
        			
        			MQTransactionTracerUtil.setMQMessageFeedback(mqMessage, 0);
            		
            	}
            }
    	    
    	    
    	    
    	    if (traceOn) {
    	    	int rc = MQTransactionTracerUtil.getMQReasonCode(object);	
    	    	// A failed put is only logged. IDs are still recorded below, but every
    	    	// cross-process step also requires rc == 0.
    	    	if (rc != 0) {
        	    	fLogger.debug(kModule, "MQPUT is not successful, no MQ correlated traces. Reason code: " +rc);
    	    	}
    	    	
    	    	if (!(objectClassName.equals("com.ibm.mq.MQQueue") || objectClassName.equals("com.ibm.mq.MQSPIQueue") ||  
        	    	    objectClassName.equals("com.ibm.mq.MQDestination") || objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue"))) {
       	    		if  (!(objectClassName.equals("com.ibm.mq.MQQueueManager") || objectClassName.equals("com.ibm.mq.MQSPIQueueManager") || objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager"))) {
                      
       	    			if (objectClassName.equals("com.ibm.mq.MQDistributionList")) {
                    		mqQueueManager = MQTransactionTracerUtil.getDistributionListQueueManager(object);
                    		String qmName = MQTransactionTracerUtil.getDistributionListQueueManagerName(object);
                    		Object [] distributionItems =  MQTransactionTracerUtil.getDistributionListItems(object);
                    		Object objMessageID = null;
                    		Object objCorrelationID = null;
                    		for (int i = 0 ; i < distributionItems.length ; i++) {
                    			// Null entries in the item array are skipped.
                    			if(distributionItems[i] == null){
                    				continue;
                    			}
                    			String queueName =  MQTransactionTracerUtil.getDistributionItemQueueName(object, distributionItems[i]);
                    			String queueManagerName = MQTransactionTracerUtil.getDistributionItemQueueManagerName(object, distributionItems[i]);
                    			
                    			 // Check to avoid if the queueName and queueManagerName is in the properties file for which we are not suppose to collect data  
                    			if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
                    				fLogger.debug(kModule, queueName + " is in exclude list to avoid mq tracing");
                    				continue;
                    			}
                    			    			
                    			objMessageID = MQTransactionTracerUtil.getDistributionItemMessageID(distributionItems[i]);
            	    		    //converting 24 bytes into String of length 48
                    			
                    			String messageID = MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil.getBytes(objMessageID));
                    			// Keeps the last 48 characters, since 24 ID bytes give 48 hex
                    			// characters. A 48-character string is kept whole as substring(0,
                    			// 48); a 50-character one loses its first 2.
                    			int length = messageID.length()- 48;
                    			messageID = messageID.substring(length, messageID.length());
                    			fLogger.debug(kModule, "MQDistributionList messageID: " + messageID);
            	    		    
                    		                    			
                    			objCorrelationID = MQTransactionTracerUtil.getDistributionItemCorrelationID(distributionItems[i]);
                    			//converting 24 bytes into String of length 48 
                    			String correlationID = MQTransactionTracerUtil.getHexId(MQTransactionTracerUtil.getBytes(objCorrelationID));
                    			length = correlationID.length()- 48;
                    			correlationID = correlationID.substring(length, correlationID.length());
                    			fLogger.debug(kModule, "MQDistributionList correlationID: " + correlationID);
                    			//correlate the generated messageID and correlation value into messageID and correlation table
                    			
                    			MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
                    			
                    			// No need to generate the distributionItem object details if there is no cross process transaction tracing
                    			if (rc == 0 && mqCrossProcessFlag && allQMMonitored) {
                    			    // Each item is resolved against the distribution list's queue
                    			    // manager; items that cannot be resolved get no dummy message.
                    			    queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(object, distributionItems[i],  mqQueueManager, qmName);   			            
		    			            if (queueVO != null) {
	    				        	     queueFinishTrace (queueVO, mqQueueManager, mqMessage, objMessageID);	 
	    				             }	
                    			}                		                   			                    	   
                    	   }    		
       	    		  }
                   } else {
                      	   //Get Queue Name from the data
                    	   String queueName = "";
	                       Object remoteQMName = null;	
                    	  
                    	   String queueManagerName = MQTransactionTracerUtil.getQMName(object);
                    	   
                    	   // Same argument layout as in ITracer_startTrace: queue name and remote
                    	   // QM name at 0 and 1, or at 1 and 2 for the longer overload.
                    	   if (data.getInvocationParameterCount()<=5) {
                    		     queueName =  data.getInvocationParameterAsObject(0).toString().trim();
                    		     remoteQMName = data.getInvocationParameterAsObject(1);
                    	   } else {
                    		     queueName = data.getInvocationParameterAsObject(1).toString().trim();
                    		     remoteQMName = data.getInvocationParameterAsObject(2);
                    	   }
                           
                    	   //Check to avoid if the queueName and queueManagerName is in the properties file for which we are not suppose to collect data 
                    	   if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
                    		   fLogger.debug(kModule, queueName + " is in exclude list to avoid mq tracing");
                    		   return;
                    	   }
                    	   
                    	   // The IDs are read from the message after the put returned.
                    	   String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);                    	 
                    	   String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
                    	   MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
                    	   
                    	// for cross process transaction  tracing 
                    	   if (rc == 0 && mqCrossProcessFlag && allQMMonitored &&
	                    		   (remoteQMName == null  ||
	                    			   remoteQMName.toString().trim().length() == 0 || remoteQMName.toString().trim().equalsIgnoreCase(queueManagerName)) ){
	                    		// Only a successful put to a queue on the connected QM goes on.
	                    		// Remote targets already got the report bit in ITracer_startTrace.
	                    		queueVO = MQTransactionTracerUtil.getQueueVO(null, object, queueName, null);
	                    		queueFinishTrace (queueVO, object, mqMessage, null);
                    	   }

   	    	    }
            	
        		 
        	} else {    	    
		
			     //Skip the handshake queue and the discovery queue because we don't need
			     //to trace put operations on them
   	 	        Object handshakeQueue = HandshakeWriter.getWriteQueue();
				Object discoveryQueue = MQDiscoveryDataWriter.getWriteQueue();
			     
			     // Identity check, as in ITracer_startTrace: puts by the agent's own handshake and
			     // discovery writers are not correlated.
			     if(!((object == handshakeQueue) || (object == discoveryQueue))) {
				
			     queueVO = MQTransactionTracerUtil.getQueueVO(object, null, null, null);
			     String queueName = queueVO.getQueueName();
			     String queueManagerName = queueVO.getQmName();

			    // Check to avoid if the queueName and queueManagerName is in the properties file for which we are not suppose to collect data
	    			    
			    if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName, queueName)) {
			    	fLogger.debug(kModule, queueVO.getQueueName() + " is in exclude list to avoid mq tracing");
			    	return;
			    }
		
	    		
	    		String messageID = MQTransactionTracerUtil.getMQMessageID(mqMessage);
	    	    String correlationID = MQTransactionTracerUtil.getMQCorrelationID(mqMessage);
	    	    MQTransactionTracerUtil.addToCorrelation(getAgent(), messageID, correlationID);
	    	    
	    	    // for cross process transaction  tracing 
	    	    if (rc == 0 && mqCrossProcessFlag && allQMMonitored) {
				    // The dummy message goes through the queue manager that owns the invoked
				    // queue.
				    mqQueueManager = MQTransactionTracerUtil.getQueueManager(object);
	    	        queueFinishTrace (queueVO, mqQueueManager, mqMessage, null);	
	    	    }
				
			 } else {
				 fLogger.debug(kModule, "Invocation object is Handshake queue, no MQ correlated transaction trace");
			 }
				 
        	}  
               	    	
	    }
     }catch(Exception e) {
   	    fLogger.debug(kModule, e.getMessage(), e);
     }	
     
   }
    
    /**
     * Uses the same classification as queueStartTrace, but only type 1 acts here. A dummy message
     * is built from the put message and put through the queue manager. objMessageID is the
     * distribution item's message ID, or null for single puts. Remote queues need nothing after
     * the put.
     */
    private void queueFinishTrace (QueueVO queueVO, Object mqQueueManager, Object mqMessage, Object objMessageID) {
    	try{
	    	// Check QTYPE and TYPE of the invoked queue
	    	    		
	    	int qType =  queueVO.getQueueType();
	    	int qDefinitionType = -1;
	    	if (qType == 1) {
		    	    qDefinitionType = queueVO.getQueueDefinitionType();
	    	}
	    	String qName = queueVO.getQueueName();
	    	    		
	    	// check for Base Queue 
	    	if (qType == 3) {
    			qType =  queueVO.getBaseQueueType();
    			qDefinitionType = queueVO.getBaseQueueDefinitionType();
    			qName = queueVO.getBaseQueueName();
    		}	    	
	    	    		
	    	if ("SYSTEM.ADMIN.ACTIVITY.QUEUE".equalsIgnoreCase(qName)) {
	    	    fLogger.debug(kModule, "Q is SYSTEM ADMIN ACTIVITY QUEUE, no MQ transaction trace");
	    	    			
	    	} else if ((qDefinitionType == 2) || (qDefinitionType == 3)) {
	    	    fLogger.debug(kModule, "Q Type is PERMANENT or TEMPORARY DYNAMIC, no MQ transaction trace");
	    				 //Permanent Dynamic Queue or Temporary Queue do nothing
	    	} else if (qType == 1 ) {
	    				//Local queue: put a dummy message through the queue manager
	    	    	    Object dummyMessage = MQTransactionTracerUtil.createDummyMessage(queueVO, mqMessage, objMessageID);
		    	    	MQTransactionTracerUtil.putDummyMessage(mqQueueManager, dummyMessage);
		    	    	fLogger.debug(kModule, "Q Type is LOCAL or ALIAS BASE LOCAL, sent dummy message");
	    	}
    	   } catch(Exception e) {
        	   fLogger.debug(kModule, e.getMessage(), e);
           }
    }

    /**
     * @param data tracedData
     * @return message_object
     */
    private Object getMQMessageObject(InvocationData data) {
    	// Returns null for any class not listed. Queue and distribution list puts hold the message
    	// in parameter 0. Queue manager puts hold it in 2 or 4, depending on the overload.
    	Object mqMessage = null;
    	String objectClassName = data.getInvocationObject().getClass().getName();
 	   
 	    if (objectClassName.equals("com.ibm.mq.MQDistributionList") ||  objectClassName.equals("com.ibm.mq.MQQueue") ||
 	    	    objectClassName.equals("com.ibm.mq.MQSPIQueue") || objectClassName.equals("com.ibm.mq.MQDestination") || objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")){
 	    	mqMessage = data.getInvocationParameterAsObject(0);
 	    } else if (objectClassName.equals("com.ibm.mq.MQQueueManager") ||  objectClassName.equals("com.ibm.mq.MQSPIQueueManager") || objectClassName.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) {
 	    	// The position of the message depends on the number of parameters of the put call
 	    	if (data.getInvocationParameterCount() <=5) {
 	    		mqMessage = data.getInvocationParameterAsObject(2);
 	    	    } else {
 	    	    mqMessage = data.getInvocationParameterAsObject(4);
 	    	    }
 	    	}
        return mqMessage;
     }
}
