package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.metrics.ActivityReportMetric;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * 
 * Description: This class maintains MQMonitor Agents in a list <br>
 * 
 */

public final class MQMonitorAgentsMonitor implements HandshakeConstants, Runnable{
	/**
	 * Singleton that holds the configured MQMonitor agents and reloads the name list from the
	 * properties every 1800000 ms (30 minutes).
	 */
	private IModuleFeedbackChannel logger				=	null;
	/**
	 * Maps agent name to HandshakeMQMonitorAgent. It is null whenever no names are configured.
	 */
	private HashMap mqMonitorAgentNamesMap  			= 	null;
	private static MQMonitorAgentsMonitor mqMonitorAgentsHolder = null;
	private boolean allMQMonitored = false;
	/**
	 * True means no agent names are configured. It starts true, so the writer waits until a load
	 * finds names.
	 */
	private static boolean no_mqMonitorAgent_configured	= 	true;
	/**
	 * The values() view of the current map, replaced whenever the map is. Callers get copies
	 * through getMQMonitorAgentsArray.
	 */
	private Collection mqMonitorAgentObjCollection = null;
	
	private static ActivityReportMetric arMetric = null;
	
	private MQMonitorAgentsMonitor(IModuleFeedbackChannel logger){
		mqMonitorAgentNamesMap	=	new HashMap();
		this.logger=logger;
		arMetric = ActivityReportMetric.getInstance();
		// Loads at construction, so the flag and map are set before getInstance returns.
		loadMQMonitorAgentDetails();		
	}

	public static synchronized MQMonitorAgentsMonitor getInstance(IModuleFeedbackChannel feedback){
		if(mqMonitorAgentsHolder == null){
			mqMonitorAgentsHolder = new MQMonitorAgentsMonitor(feedback);
		}
		return mqMonitorAgentsHolder;
	}
	
	public void run(){
		while(true){
			try{
				logger.debug(handshakeModule, "Reloading properties thread going to sleep for " + 1800000 + " milliseconds");
				Thread.sleep(1800000L);
				logger.debug(handshakeModule, "Reloading properties thread came out of sleep ");
			}catch(InterruptedException ie){
				
			}
			reloadMQMonitorAgentDetails();
		}
			
	}
		
	private void reloadMQMonitorAgentDetails(){
		// The properties are reloaded first so that the name list read next is current.
		TraceProperties.getInstance().reload();
		//MQAgent.properties are reloaded above and now load/reload MQMonitor configured agent names here
		loadMQMonitorAgentDetails();
	}
	private void loadMQMonitorAgentDetails(){
		String mqMonitorAgentList	= TraceProperties.HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE;
		ArrayList mqMonitorAgentNames = null;

		if((null != mqMonitorAgentList) && (mqMonitorAgentList.length() > 0) && ( "" != mqMonitorAgentList)){
			logger.info(handshakeModule, "Loading MQMonitor agent names: " + mqMonitorAgentList);
			
			StringBuffer tempMsg = null;
			StringTokenizer st = new StringTokenizer(mqMonitorAgentList, ",");
			// A value of only commas, such as ",,", yields no tokens. Names stay null, so the map
			// is cleared at the end while the configured flag and ALLMQMONITOR flag keep their
			// previous values.
			if(st!=null && st.countTokens()>0){
				mqMonitorAgentNames = new ArrayList();
				String id = null;
				boolean duplicate = false;
				while(st.hasMoreTokens()){
					id = st.nextToken().trim();
					
					int size = mqMonitorAgentNames.size();
					
					for(int k=0; k<size; k++){
						// Example: "a,b,a" keeps [a, b] in first-seen order and reports "a " as a
						// duplicate.
						if(id.equals(mqMonitorAgentNames.get(k))){
							if(tempMsg == null){
								tempMsg = new StringBuffer();
							}
							duplicate = true;

							tempMsg.append(id);
							tempMsg.append(" ");
						}
					}
					
					if(duplicate){
						duplicate = false;
						continue;
					}
					
					mqMonitorAgentNames.add(id);
				}
			}
			
			if(tempMsg != null){
				logger.warn(HandshakeConstants.handshakeModule,"Duplicate ids: " + tempMsg +". Ensure that all ids are unique and all agent id(s) are given.");
			}
			
			if(mqMonitorAgentNames!=null && mqMonitorAgentNames.size()>0){
				HandshakeMQMonitorAgent agentObj = null;
				String agentName = null;
				// A new map is built and then swapped in. Agents still listed keep their existing
				// object, with its status and timestamp. Removed names are dropped, and new names
				// start not monitored.
				HashMap m = new HashMap();
				for(int i=0; i<mqMonitorAgentNames.size(); i++ ){
					agentName = (String)mqMonitorAgentNames.get(i);
					agentObj = null;
					if(mqMonitorAgentNamesMap == null){
						mqMonitorAgentNamesMap = new HashMap();
					}
					
					agentObj = (HandshakeMQMonitorAgent) mqMonitorAgentNamesMap.get(agentName); //agentObj will be not null if same mqMonitor agentname is exist in the list
					if(agentObj == null){
						agentObj = new HandshakeMQMonitorAgent(agentName);
						agentObj.setAllQMMonitoredFlag(false);
					}
					m.put(agentName,agentObj);					
				}
				
				//now set this new map to the old reference variable
				mqMonitorAgentNamesMap = m;
				mqMonitorAgentObjCollection = mqMonitorAgentNamesMap.values();
				if(allMQMonitored){
					computeAllQMMonitoredFlag();
				}
				
				//inform adapter about the  new MQMonitorAgent List
				if(isMQMonitorAgentNamesEmpty()){//set if any new mqMonitorAgent found 
					synchronized(HandshakeNotifier.LOCKOBJECT){
						setMQMonitorAgent_Configured_Flag(false);
						HandshakeNotifier.LOCKOBJECT.notifyAll();
					}
				}else{
					setMQMonitorAgent_Configured_Flag(false);
				}	
				
			}		
		}else{
			logger.warn(handshakeModule,
					"\n***********************************************"+
					"\nNo MQMonitor agent configured for property: mqmonitor.mqagent.id.list in MQAgent.properties."+
					" All MQMonitor agents name are required to prevent pilling up of Activity report in case they are not " +
					"consumed by running MQMonitor agent(s). No value here means that all MQMonitors will always be able to consume " +
					"activity reports and thus no need for handshake. Keep trace always on. " +
					"Recommendation: For better control on MQ transaction trace provide " +
					"MQMonitor(s) handshake.mqagent.id value. This property will be read " +
					"and reloaded at interval of " + 1800000 + " milliseconds." +
					"\n***********************************************"			
			);
			// A true flag makes the writer stop sending and wait. The global flag is true because
			// there are no agents to wait for.
			setMQMonitorAgent_Configured_Flag(true);
			logger.info(handshakeModule,"Setting the ALLMQMONITOR flag to True ");
			setAllMQMonitored(true, ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET);
		}
		
		// Clears the map on every path that produced no names, including the empty-property
		// branch.
		if(mqMonitorAgentNames == null || mqMonitorAgentNames.size() <= 0){
			mqMonitorAgentNamesMap = null;
			mqMonitorAgentObjCollection = null;
		}
	}
	
	/**
	 * Only the exact string "ALL_QM_MONITORED" counts as true. Null or any other text counts as
	 * false.
	 */
	public synchronized void setMQMonitorAgentStatus(String agentName, String statusMsg){
		boolean newStatusFlag = getBooleanEquivalent(statusMsg);
		setMQMonitorAgentStatus(agentName, newStatusFlag);
	}
	
	/**
	 * Names not in the map, or any name while the map is null, are ignored. A status change
	 * triggers recomputation of the global flag. An unchanged status only resets the timestamp to
	 * now, which delays the agent's next staleness message by another 360000 ms.
	 */
	public synchronized void setMQMonitorAgentStatus(String agentName, boolean newStatusFlag){
		if(mqMonitorAgentNamesMap != null){
			HandshakeMQMonitorAgent agentObj = (HandshakeMQMonitorAgent) mqMonitorAgentNamesMap.get(agentName);
			if(agentObj != null){
				if(newStatusFlag != agentObj.isAllQMMonitored()){
					logger.debug(HandshakeConstants.handshakeModule,"Status of MQMonitor agent: " +  agentObj.getAgentName() + " was " + agentObj.isAllQMMonitored() + " and new status is " + newStatusFlag + ". So updating the status of MQMonitor agent " + agentObj.getAgentName() + " in the list."); 
					agentObj.setAllQMMonitoredFlagAndTimestamp(newStatusFlag);
					mqMonitorAgentNamesMap.put(agentName, agentObj);
					mqMonitorAgentObjCollection = mqMonitorAgentNamesMap.values();
					computeAllQMMonitoredFlag(agentObj);
				}else{
					logger.debug(HandshakeConstants.handshakeModule,"Status of MQMonitor agent: " +  agentObj.getAgentName() + " was " + agentObj.isAllQMMonitored() + " and new status is " + newStatusFlag + ". Since there is no change in status of MQMonitor agent " + agentObj.getAgentName() + " hence no point in changing the status in the list.");//just update the timestamp and do not touch the status of all mqmonitored flag
					agentObj.setTimestamp(System.currentTimeMillis());
				}				
			}else{
				//same agent name not found in my list
				logger.debug(HandshakeConstants.handshakeModule,"Skipping the handshake message received from a  MQMonitor agent: " + agentName + " since this is no more in the my list of MQMonitor agents.");
			}
		}else{
			/*
			 * This is the case when the agentname list was configured / present earlier 
			 * but now became absent after property reload.
			 * Just ignore this updation request. 
			 * */
			logger.debug(HandshakeConstants.handshakeModule,"Skipping the handshake message received from a  MQMonitor agent: " + agentName + " since this is no more in the my list of MQMonitor agents.");
		}
	}
	
	
	/**
	 * Set the allMQMonitored flag of this object as true 
	 * if all agents are true (except the provided newAgentObj which is coming from java, again the same message may come from java so just check it anyway but no problem)
	 * if the newAgentObj is false then no need to check others 
	 * */
	private void computeAllQMMonitoredFlag(HandshakeMQMonitorAgent agentObj){
		boolean isAllQMMonitored = agentObj.isAllQMMonitored();//store the newAgentObj status
		
		// Nothing happens when the global flag already equals this agent's status. For example, if
		// the global flag is true and the agent reports true, no scan takes place.
		if(allMQMonitored != isAllQMMonitored){
			if(allMQMonitored && (!isAllQMMonitored)){
				setAllMQMonitored(false,ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);//set allMQMonitored to false as this agent status is false
				logger.debug(handshakeModule,"Setting ALLMQMONITOR flag to False ");
			}else{
				/*
				 * as newMQMonitorAgent is true and allMQMonitored = false, check all agent flag to compute allMQMonitored  
				 */
				boolean allMQMonitoredNow = areAllQMsGettingMonitored();//compute flag for all records.
				if(allMQMonitoredNow){
					setAllMQMonitored(true,ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING);//set allMQMonitored to true now
					logger.debug(handshakeModule,"Setting ALLMQMONITOR flag to True ");
				}else{
					logger.debug(handshakeModule,"All MQMonitor Agent status is not True");
				}
			}
		}
		/*
		 * if message reporting to be stopped and a flag is already set as false then no need to check 
		 * other flags which may be a little bit expensive task for more agents.
		 * */
	}
	
	/**
	 * This method computes ALLMQMONITOR flag for all agents at one go and sets it to true if all mqmonitor agents are true.
	 * */
	public synchronized void computeAllQMMonitoredFlag(){
		HandshakeMQMonitorAgent[] agentObjs = getMQMonitorAgentsArray();
		if(agentObjs!=null && agentObjs.length>0){
			HandshakeMQMonitorAgent agentObj = null;
			for(int i=0; i<agentObjs.length; i++){
				agentObj = agentObjs[i];
				if(!agentObj.isAllQMMonitored()){
					setAllMQMonitored(false,ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_QM_NOT_MONITORED);//set allMQMonitored to false as this agent status is false
					return;
				}
			}
			setAllMQMonitored(true,ActivityReportMetric.VALUE_STATUS_MESSAGE_ALL_MQMONITOR_RUNNING);//set allMQMonitored to true as all agent statuses are true
		}else{
			//set it as true as no mqmonitoragent configured in system so always allQMMonitored. 
			setAllMQMonitored(true,ActivityReportMetric.VALUE_STATUS_MESSAGE_MQMONITORLIST_NOT_SET);
		}
	}
	
	
	
	/**
	 * Returns a new array on each call, or null, never an empty array. Callers must check for
	 * null.
	 */
	public synchronized HandshakeMQMonitorAgent[] getMQMonitorAgentsArray(){
		if(mqMonitorAgentObjCollection!=null && mqMonitorAgentObjCollection.size()>0 ){
			int size = mqMonitorAgentObjCollection.size();
			Object[] oarray = mqMonitorAgentObjCollection.toArray(new HandshakeMQMonitorAgent[size]);
			HandshakeMQMonitorAgent[] agents = (HandshakeMQMonitorAgent[]) ((HandshakeMQMonitorAgent[])oarray);
			return agents;
		}
		return null;
	}
	
	public boolean isAllMQMonitored(){
		return allMQMonitored;
	}
		
	/**
	 * Reports 0 to the metric when all are monitored and 1 otherwise, together with the given
	 * message.
	 */
	public synchronized void setAllMQMonitored(boolean allQMMonitored, String statusMessage){
		this.allMQMonitored = allQMMonitored;		
		if(allMQMonitored){
			arMetric.setMetric(0,statusMessage); 
		}else{
			arMetric.setMetric(1,statusMessage);				
		}
	}
	

	private boolean getBooleanEquivalent(String statusMsg){
		if(statusMsg != null){
			if("ALL_QM_MONITORED".equals(statusMsg)){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}


	/**
	 * Returns false when there are no agents.
	 */
	private boolean areAllQMsGettingMonitored(){
		HandshakeMQMonitorAgent[] mqMonitorAgentsArray = getMQMonitorAgentsArray();
		if(mqMonitorAgentsArray!=null ){
			HandshakeMQMonitorAgent agentObj = null;
			for(int i=0; i<mqMonitorAgentsArray.length; i++){
				agentObj = mqMonitorAgentsArray[i];
				if(!agentObj.isAllQMMonitored()){
					return false;
				}
			}
			//if whole for condition verified then return true here
			return true;
		}
		//no MQMonitor agents in the list
		return false;
	}
	
	public static boolean isMQMonitorAgentNamesEmpty(){
		return no_mqMonitorAgent_configured;
	}

	/**
	 * Setting the flag here does not notify the waiting writer. Only loadMQMonitorAgentDetails
	 * does that.
	 */
	public static void setMQMonitorAgent_Configured_Flag(boolean flag){
		no_mqMonitorAgent_configured = flag;
	}
}
