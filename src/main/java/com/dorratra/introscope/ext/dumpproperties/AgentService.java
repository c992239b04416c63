/*
 * When supportability is enabled, logs the system and agent properties together, sorted by key,
 * through the inherited dumpProperties.
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AgentService extends Service implements IAgentService {

	public int IAgentService_getServiceVersion() {
		return 2;
	}

	/**
	 * Dump properties
	 */
	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
    	if (KProperties.propertyIsTrue(KProperties.kIntroscopeSupportabilityProperty, agent.IAgent_getIndexedProperties())){
			// Must be set before dumpProperties, which builds its Feedback on this channel.
			log = agent.IAgent_getModuleFeedback();
			Map allProperties = new HashMap();
			Properties systemProperties = (Properties)System.getProperties().clone();
			IndexedProperties agentProperties = agent.IAgent_getIndexedProperties();	
			allProperties.putAll(systemProperties);
			// Added after the system properties, so an agent property replaces a system property
			// with the same key.
			allProperties.putAll(agentProperties);		
			dumpProperties(allProperties);
    	}
	}
}
