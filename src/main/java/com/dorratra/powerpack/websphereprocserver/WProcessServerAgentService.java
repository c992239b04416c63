/*
 * Starts the module inside the agent. It logs the agent's release and build string to the module
 * feedback channel. It then builds the ThreadCreationCache and ProcessTypeCache instances from the
 * agent and logs an error for each one that comes back null, but startup is not stopped.
 * IAgentService_getServiceVersion reports a fixed service version.
 */
package com.dorratra.powerpack.websphereprocserver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.install.IntroscopeVersion;

import java.util.Map;

public class WProcessServerAgentService implements IAgentService 
{
	/**
	 *
	 * Main entry into the module
	 * @param iagent
	 * @param map
	 * @throws Exception
	 */
	public void IAgentService_startService(IAgent iagent, Map map) throws Exception 
	{
		// Obtain the blame stack feature administrator
		iagent.getBlameStackFeatureAdministrator();
		
		ThreadCreationCache chache1 = null;
		ProcessTypeCache chache2 = null;
		
		// Log agent build number
	      IntroscopeVersion iv = new IntroscopeVersion(iagent.IAgent_getStringLocalizer());
	      String message = iv.IVersion_getReleaseAndBuildString(iagent.IAgent_getStringLocalizer());
	      iagent.IAgent_getModuleFeedback().info(WPSCustomFeedBackChannel.getModule(), message);

		// A null cache is only logged at error level, and the method still returns normally, so
		// the service starts without that cache.
		chache1 = ThreadCreationCache.getInstance(iagent);
		if (chache1 == null)
		{
			iagent.IAgent_getModuleFeedback().error(WPSCustomFeedBackChannel.getModule(), "WProcessServerAgentService - ThreadCreationCache creation unsuccessful");
		}
		
		chache2 = ProcessTypeCache.getInstance(iagent);
		if (chache2 == null)
		{
			iagent.IAgent_getModuleFeedback().error(WPSCustomFeedBackChannel.getModule(), "WProcessServerAgentService - ProcessTypeCache creation unsuccessful");
		}
	}

	/**
	 * Returns the Integer value for version.
	 */
	public int IAgentService_getServiceVersion() {
		return 2;
	}
	
}
