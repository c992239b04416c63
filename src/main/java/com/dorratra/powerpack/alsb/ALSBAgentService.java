/*
 * When the agent starts this service, it reports version 2, writes the Introscope release and
 * build string as info feedback for the module from ALSBUtils.getModule(), and then has ALSBUtils
 * refresh log levels.
 */
package com.dorratra.powerpack.alsb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.install.IntroscopeVersion;

import java.util.Map;

public class ALSBAgentService implements IAgentService {

  public int IAgentService_getServiceVersion() {
      return 2;
  }

  public void IAgentService_startService(IAgent agent, Map serviceArguments)
      throws Exception {

      agent.getBlameStackFeatureAdministrator();
      // The same string localizer is passed both to build the version object and to format its
      // release and build string.
      IntroscopeVersion iv = new IntroscopeVersion(agent.IAgent_getStringLocalizer());
      String message = iv.IVersion_getReleaseAndBuildString(agent.IAgent_getStringLocalizer());
      agent.IAgent_getModuleFeedback().info(ALSBUtils.getModule(), message);
      ALSBUtils.refreshLogLevels();
  }

}
