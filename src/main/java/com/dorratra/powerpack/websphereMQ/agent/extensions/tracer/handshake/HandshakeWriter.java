/*
 * Runs a single background thread that keeps a put handle on the handshake queue and keeps sending
 * handshake messages to the configured MQMonitor agents. The run loop closes any earlier queue
 * manager connection and waits on HandshakeNotifier.LOCKOBJECT while MQMonitorAgentsMonitor
 * reports no agent names. It then connects through HandshakeQM, opens the queue into the static
 * writeQueue, and every 360000 ms messages each agent whose last timestamp is that old, marking it
 * and the overall flag as not monitored. Every 230th pass it messages all agents. A pass that
 * throws closes the queue and restarts the connect cycle.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public final class HandshakeWriter extends Thread implements HandshakeConstants{
	private IModuleFeedbackChannel logger = null;
	
	// parameters for creating MQQueue for writing
	private static String queuename 					= 	TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE;
	private static Integer OPEN_WRITE_OPTIONS        	= 	new Integer(8240);
	private String agentName = null;
	/**
	 * Static and shared with getWriteQueue. It is replaced on each successful createQueueHandle
	 * and stays null until the first one succeeds.
	 */
	private static Object writeQueue = null;
	/**
	 * Set once by getInstance, so later getInstance calls return this object and ignore their
	 * arguments.
	 */
	private static HandshakeWriter instance = null;
	private HandshakePacket keepAliveMsg = null;
	private MQMonitorAgentsMonitor mqMonitorAgents = null;
	/**
	 * Counts completed send passes. It is an instance field, so it keeps its value across
	 * reconnects and is reset only after the keep-alive broadcast.
	 */
	private int count = 0;
	
	/**
	 * Gives the logger to HandshakeQM before any connection is made, builds the message packet,
	 * and starts the agent-list reload thread. Because getInstance constructs only once, only one
	 * reload thread is started this way.
	 */
	private HandshakeWriter(String agentName, String threadName, IModuleFeedbackChannel feedback){
		super(threadName);
		logger 		= 	feedback;
		this.agentName = agentName;
		HandshakeQM.setIModuleFeedbackChannel(logger);
		keepAliveMsg = HandshakePacket.getInstance(agentName, logger);
		mqMonitorAgents = MQMonitorAgentsMonitor.getInstance(logger);
		Thread t = new Thread(mqMonitorAgents, "MQAgentPropertiesReLoaderThread");
		t.start();
	}
	
	public void setAgentName(String agentName) {
		this.agentName = agentName;
		// Also updates the packet so that later messages carry the new name.
		this.keepAliveMsg.setAgentName(agentName);
	}


	public static synchronized HandshakeWriter getInstance(String agentName, String threadName, IModuleFeedbackChannel feedback){
		if(instance == null){
			instance = new HandshakeWriter(agentName, threadName, feedback);
		}
		return instance;
	}


	public void run(){
		logger.info(HandshakeConstants.handshakeModule, "Started the handshake writer thread ");
		
		// Declared outside the loop so each cycle can close the connection from the previous cycle
		// first. Close failures are ignored so that reconnecting still goes ahead.
		Object handshakeQM = null;
		while(true){
			if(null != handshakeQM){
				try{
					logger.info(HandshakeConstants.handshakeModule, "Closing old handshake queuemanager connection for writer");
					Reflection.closeMQQueueManager(handshakeQM);
				}catch(Exception e){
					
				}
			}
			if(MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()){
				//wait here for holding until user provide the name of MQMonitor
				while(true){
					try{
						synchronized(HandshakeNotifier.LOCKOBJECT){
							// The check is repeated while holding the lock, so a notifyAll sent
							// after the outer check but before wait() is not missed.
							// MQMonitorAgentsMonitor calls notifyAll on this same object when it
							// loads agent names.
							if(MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()){
								HandshakeNotifier.LOCKOBJECT.wait();
								logger.info(HandshakeConstants.handshakeModule, "MQMonitor name provided in the list. Continuing with the handshake reader process");
							}
							// Leaves after a single wait, or at once if names appeared meanwhile.
							break;
						}
					}catch(InterruptedException ie){
						// On interrupt, the thread proceeds only if names are now configured;
						// otherwise it goes back to waiting.
						if(!MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()){
							logger.info(HandshakeConstants.handshakeModule, "MQMonitor name provided in the list. Continuing with the handshake writer process");
							break;
						}						
					}
				}
			}
			
			// A null result skips straight back to the top of the outer loop.
			handshakeQM = HandshakeQM.establishHandshakeQM();
			if( null != handshakeQM ){				
				boolean successfulQueueConn = createQueueHandle(handshakeQM);
				if(successfulQueueConn){
					boolean done = false; 
					while(true){
						// When the list becomes empty, the outer loop closes the queue manager and
						// waits again.
						if(MQMonitorAgentsMonitor.isMQMonitorAgentNamesEmpty()){ //if all the MQMonitor names are removed from the list then break here
							break;
						}
						
						done = writeMessageToMQMonitorAgents();
						// False comes only from an exception in the pass. The queue is closed and
						// the outer loop reconnects.
						if(!done){
							if(writeQueue != null){
								try{
									Reflection.closeMQQueue(writeQueue);
								}catch(Exception e){}
							}
							break;
						}
	
						count++;
						// 230 passes × 360000 ms = 82,800,000 ms, about 23 hours between
						// broadcasts to every agent.
						if(count >= 230){
							writeKeepAliveMessageToMQMonitorAgents();
							count = 0;
						}
						
						//wait for the heartbeat interval before sending the 
						// handshake message to MQMonitor again
						try {
							// This matches the staleness threshold in
							// writeMessageToMQMonitorAgents, so an agent that stops reporting is
							// messaged on roughly every pass.
							sleep(360000L);
						} catch (InterruptedException e) {
							logger.debug(HandshakeConstants.handshakeModule, "Handshake writer thread is interrupted in sleep. " +
									"Shouldn't have happened, though no problem because of this. ");
						}
					}
				}else{
					// The queue manager is connected but the queue could not be opened. After
					// 60000 ms the outer loop closes that connection and starts over.
					logger.warn(HandshakeConstants.handshakeModule, "Problem in getting queue connection for reading from handshake queue: " + 
							TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE + 
							" but, queue manager connection was fine. Check if the queue exist in the queuemanager or queuename given in the property files is correct. " +
							" Going to sleep for " + 60000 + " milliseconds before trying again.");
					try {
						sleep(60000L);
					} catch (InterruptedException e) {
						logger.debug(HandshakeConstants.handshakeModule, "Handshake writer thread is interrupted in sleep. " +
								"Shouldn't have happened, though no problem because of this. ");
					}				
				}
			}
		}
	}
		
	
	
	/**
	 * Stores the handle in the static writeQueue. On any exception it returns false and leaves the
	 * earlier handle in place.
	 */
	private synchronized boolean createQueueHandle(Object handshakeQM){
		try{
			writeQueue = Reflection.createMQQueuePut(handshakeQM,queuename,OPEN_WRITE_OPTIONS);
			logger.info(HandshakeConstants.handshakeModule, "Successful write connection to queue: " + queuename + " for handshake");
			return true;
		}catch(Exception e){
			logger.warn(HandshakeConstants.handshakeModule, "Problem in creating write connection to queue: " + queuename + " for handshake. " + e.getMessage());
			logger.debug(e);
		}
		return false;
	}

	/**
	 * Uses one current time for the whole pass. For example, with now = 1,400,000 an agent stamped
	 * 1,000,000 has elapsed 400,000 ≥ 360,000 and is messaged, while one stamped 1,100,000
	 * (300,000) is skipped. It returns false only when an exception escapes. A null or empty agent
	 * array only logs a warning and returns true.
	 */
	private boolean writeMessageToMQMonitorAgents(){
		long currentTimeInMillis = System.currentTimeMillis();
		HandshakeMQMonitorAgent[] mqMonitorAgentArray = mqMonitorAgents.getMQMonitorAgentsArray();
		if(mqMonitorAgentArray != null && mqMonitorAgentArray.length > 0){
			try{
				HandshakeMQMonitorAgent mqMonitorAgent = null;
				long timestampLastStatusUpdate = 0;
				long elapsedTime = 0;
				String mqMonitorAgentName = null;
				for(int i=0; i<mqMonitorAgentArray.length; i++){
					mqMonitorAgent = mqMonitorAgentArray[i];
					timestampLastStatusUpdate = mqMonitorAgent.getTimestamp();
					elapsedTime = currentTimeInMillis - timestampLastStatusUpdate;
					mqMonitorAgentName = mqMonitorAgent.getAgentName();
					
					if(elapsedTime >= 360000L){
						logger.debug(HandshakeConstants.handshakeModule, "Message has to be sent to MQMonitor agent " + mqMonitorAgentName + " since the last handshake message was received " +
								elapsedTime + " milliseconds back from this MQMonitor agent. " +
								"That is greater than the heartbeat interval " + 360000 + " milliseconds for message update.");
						
						//set this MQMonitor to false
						mqMonitorAgents.setMQMonitorAgentStatus(mqMonitorAgentName, false);
						logger.warn(HandshakeConstants.handshakeModule, "Setting ALLMQMONITOR flag to False since heartbeat message from MQMonitor client: " + mqMonitorAgentName + " not received within " + 360000 + " millisecond interval.");
						// Called for each stale agent, so one silent agent is enough to mark the
						// whole set as not monitored.
						mqMonitorAgents.setAllMQMonitored(false, ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);

						//send message to this mqMonitor
						Object message =  keepAliveMsg.createMessageForMQMonitorAgent(mqMonitorAgentName);
						logger.debug(HandshakeConstants.handshakeModule, "Sending handshake message to " + mqMonitorAgentName + " with its own agentname: "+ this.agentName);
						Object pmo = Reflection.getPMO();
						// A false return is only logged, and the pass goes on to the next agent.
						boolean msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);
						if(msgSentFlag){
							logger.debug(HandshakeConstants.handshakeModule, "After Sending handshake message to " + mqMonitorAgentName + " with its own agentname: "+ this.agentName);
						}else{
							logger.warn(HandshakeConstants.handshakeModule, "Failed to send handshake message to " + mqMonitorAgentName + " with its own agentname: "+ this.agentName);							
						}
					}else{
						logger.debug(HandshakeConstants.handshakeModule, "Message not to be sent to MQMonitor agent " + mqMonitorAgentName + " since the last handshake message was received " +
								elapsedTime + " milliseconds back from this MQMonitor agent. " +
								"That is less than the heartbeat interval " + 360000 + " milliseconds for message update.");
					}
				}				
			}catch(Exception e){
				logger.warn(HandshakeConstants.handshakeModule, "Problem in sending handshake message to queue: " + queuename + ". ");
				logger.debug(e);
				// An exception stops the rest of the pass, and run then closes the queue.
				return false;
			}
		}else{
			logger.warn(HandshakeConstants.handshakeModule,
					"\n***********************************************"+
					"\nNo MQMonitor agent configured for property: mqmonitor.mqagent.id.list in MQAgent.properties."+
					" That is there is no MQMonitor agent configured in the System. Ensure that if any MQMonitor agent is running in the system " +
					" then provide that agent's name to this property.  This property will be read and reloaded at interval of " + 
					1800000 + " milliseconds." +
					"\n***********************************************"
			);
			
		}
		return true;
	}

	/**
	 * Messages every configured agent whatever its timestamp and leaves all status flags alone.
	 * Failure handling is the same as in writeMessageToMQMonitorAgents, but run ignores the
	 * result.
	 */
	private boolean writeKeepAliveMessageToMQMonitorAgents(){

		HandshakeMQMonitorAgent[] mqMonitorAgentArray = mqMonitorAgents.getMQMonitorAgentsArray();
		if(mqMonitorAgentArray != null && mqMonitorAgentArray.length > 0){
			try{
				HandshakeMQMonitorAgent mqMonitorAgent = null;
				String mqMonitorAgentName = null;
				Object message = null;
				for(int i=0; i<mqMonitorAgentArray.length; i++){
					mqMonitorAgent = mqMonitorAgentArray[i];
					mqMonitorAgentName = mqMonitorAgent.getAgentName();
	
					logger.debug(HandshakeConstants.handshakeModule, "Sending MQClient agent heartbeat message to MQMonitor agent " + mqMonitorAgentName);
					//send message to this mqMonitor
					message =  keepAliveMsg.createMessageForMQMonitorAgent(mqMonitorAgentName);
					Object pmo = Reflection.getPMO();
					logger.debug(HandshakeConstants.handshakeModule, "Sending handshake message to " + mqMonitorAgentName + " with its own agentname: "+ this.agentName);
					boolean msgSentFlag = Reflection.putMessageToQueue(writeQueue, message, pmo);
					if(msgSentFlag){
						logger.debug(HandshakeConstants.handshakeModule, "After Sending handshake message to " + mqMonitorAgentName + " with its own agentname: "+ this.agentName);
					}else{
						logger.warn(HandshakeConstants.handshakeModule, "Failed to send handshake message to " + mqMonitorAgentName + " with its own agentname: "+ this.agentName);							
					}
				}
			}catch(Exception e){
				logger.warn(HandshakeConstants.handshakeModule, "Problem in writing to queue: " + queuename + " for handshake. "+e.getMessage());
				logger.debug(e);
				return false;
			}
		}else{
			logger.debug(HandshakeConstants.handshakeModule, "No MQClient agent yet registered to me - agent: " + this.agentName + ". So not sending message to any MQClient agent");
		}
		return true;
	}
	
	/**
	 * Returns the current handle, or null before the first successful open. run does not clear the
	 * handle when it closes it after a failed pass.
	 */
	public static Object getWriteQueue() {
		return writeQueue;
	}


}
