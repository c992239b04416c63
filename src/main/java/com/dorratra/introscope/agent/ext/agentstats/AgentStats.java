/*
 * Publishes agent supportability data when the supportability switch is on: the agent's build and
 * release string, and, if the metric count property is true, the live metric count from the
 * recording administrator through two heartbeat tasks. This object pushes the count into a
 * fluctuating counter, while an anonymous task logs it. startService must run first, because both
 * tasks read the agent it stores.
 */
package com.dorratra.introscope.agent.ext.agentstats;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.ext.dumpproperties.KProperties;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.Map;

public class AgentStats implements IAgentService, ITimestampedRunnable {

	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public static final String AgentStats = "Agent Stats";
    private IAgent agent;
	private IIntegerFluctuatingCounterDataAccumulator metricCount;
	private boolean turnOnMetricCount = false;

    public void IAgentService_startService(IAgent anAgent, Map params) throws Exception {
    	agent = anAgent;

    	if (KProperties.propertyIsTrue(KProperties.kIntroscopeSupportabilityProperty, agent.IAgent_getIndexedProperties())){
        	turnOnMetricCount = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(KProperties.kAgentMetricCountProperty, false, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        	if (turnOnMetricCount){
    	        // Assigned only here, in the same branch that registers this object, so runs of
    	        // execute started by the heartbeat always find it set.
    	        metricCount = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(AgentStats + ":" + "Metric Count");	        
    	        agent.IAgent_getCommonHeartbeat().addBehavior(this, AgentStats, true, 15000l, true);
    	        // Its numeric argument is 60*60*1000 = 3,600,000, an hour if read as milliseconds,
    	        // against 15000 for the counter task.
    	        agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable(){
					public void ITimestampedRunnable_execute(long nowInMillis) {
						try {
							// Reaches the agent through AgentShim; an AgentNotAvailableException
							// goes to handleError instead of escaping.
							AgentShim.getAgent().IAgent_getModuleFeedback().info("Number of current, live metrics=" + getCurrentNumberOfMetrics());
						} catch (AgentNotAvailableException e) {
							AgentShim.handleError("Agent doesn't exist", e);
						}
					}    	        	
    	        }, AgentStats, true, 60 * 60 * 1000, false);
        	}
        	else {
        		agent.IAgent_getModuleFeedback().info("The supportability metric -> Metric Count will not be reported since " + KProperties.kAgentMetricCountProperty + " is set to false");
        	}
            // Runs whatever the metric count setting, as long as supportability is on.
            IntroscopeVersion version = new IntroscopeVersion(agent.IAgent_getStringLocalizer());
            String buildAndRelease = version.IVersion_getReleaseAndBuildString(agent.IAgent_getStringLocalizer());
			agent.IAgent_getDataAccumulatorFactory().safeGetStringConstantDataAccumulator(AgentStats + ":" + "Build and Release", buildAndRelease);        		
    	}
     }

	public void ITimestampedRunnable_execute(long nowInMillis) {
		int count = getCurrentNumberOfMetrics();		
		// Overwrites the counter with the current count rather than adding to it.
		metricCount.IIntegerCounterDataAccumulator_setValue(count);
    }
    
    /**
     * Shared by both heartbeat tasks; relies on startService having set agent.
     */
    int getCurrentNumberOfMetrics(){
    	return agent.IAgent_getMetricRecordingAdministrator().getMetricCount();
    }


}
