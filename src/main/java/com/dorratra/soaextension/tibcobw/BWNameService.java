package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;

import java.util.Map;

public class BWNameService implements IAgentService
{
  /**
   * Static so BWAgentNamer can remove the behavior; null until startService has registered it.
   */
  public static IRegisteredBehavior tibcoNameBehavior;

  /**
   * Return the current version of the Tibco BW Service.
   */
  public int IAgentService_getServiceVersion()
  {
    return 2;
  }

  /**
   * Starts the service and registers the BWAgentNamer callback with the IAgent
   */
  public void IAgentService_startService(IAgent agent, Map properties) throws Exception
  {
    agent.IAgent_getModuleFeedback().debug(new Module("TibcoBW"), "BW Agent Namer Service Started."); //$NON-NLS-1$
    BWAgentNamer namer = new BWAgentNamer(agent);
    agent.IAgent_getEnvironmentAdministrator().setAppserverEnvironmentInfoCallback(namer);
    // The callback is set before the behavior is added; a beat that runs before this assignment
    // sees a null handle and does not deregister.
    tibcoNameBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(namer, "BW Agent Namer", true, 3000L, false);
  }
}
