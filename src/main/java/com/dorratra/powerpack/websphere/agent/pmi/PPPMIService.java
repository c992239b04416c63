package com.dorratra.powerpack.websphere.agent.pmi;

import com.ibm.ws.pmi.server.DataDescriptor;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Agent runtime service to provide access to PMI data within WebSphere Application Server.
 */
public final class PPPMIService implements IAgentService {

   private static final String kPMIDataPollerName = "PMI Data Poller";

   public final int IAgentService_getServiceVersion() {
      return 2;
   }

  public final void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
    Assertion.wilyAssert(false);

    String[] modules = parseModuleRequestsFromAgentConfig(agent.IAgent_getIndexedProperties());
    PPPMIDataPoller poller = new PPPMIDataPoller(agent, modules);
    // The poller runs on the agent's common heartbeat with a 7500 ms period.
    agent.IAgent_getCommonHeartbeat().addBehavior(poller, kPMIDataPollerName, true, 7500L, false);

    agent.IAgent_getModuleFeedback().info(
        agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_PMI_PMI_Activated_Message"));
  }

  /**
   * Collects the names of the PMI modules enabled in the agent configuration.
   */
  String[] parseModuleRequestsFromAgentConfig(IndexedProperties config) throws Exception {
    // Keys look like introscope.agent.pmi.enable.<name>; module names come from
    // PmiRegistry.listMembers.
    String kModuleSuffix = "Module"; // suffix of PMI module names
    String kModulePrefix = "introscope.agent.pmi.enable.";
    String kModuleTerminator = ".";
    Vector requestedModules = new Vector();
    Enumeration enumeration = config.propertyNames();

    try {

        DataDescriptor ddaPMIDataDescriptors[] = PmiRegistry.listMembers();

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();

            // The bare prefix with nothing after it is skipped.
            if (!(key.startsWith(kModulePrefix) && (key.length() > kModulePrefix.length()))) continue;

            String requestedModule = key.substring(kModulePrefix.length());
            boolean matchFound = false;

            // Example: "thread" becomes "threadModule"; "thread." becomes "thread", matching every
            // module name starting with it; "threadPoolModule" is kept as is.
            if (!requestedModule.endsWith(kModuleSuffix)) { // treat this as a pattern
                if (!requestedModule.endsWith(kModuleTerminator)) {
                    requestedModule = requestedModule + kModuleSuffix;
                } else {
                    requestedModule = requestedModule.substring(0, requestedModule.length() - kModuleTerminator.length());
                }
            }

            for (int iDDIterator = 0; iDDIterator < ddaPMIDataDescriptors.length; iDDIterator++) {
                String fullModuleName = ddaPMIDataDescriptors[iDDIterator].getName();

                // Prefix match, so one key can add several modules. A key that matches but is not
                // true still sets matchFound, which suppresses the fallback below.
                if (fullModuleName.startsWith(requestedModule)) {
                    matchFound = true;
                    // Include the matching PMI module only if it is enabled.
                    if (config.getTrimmedProperty(key).equalsIgnoreCase("true")) {
                        requestedModules.addElement(fullModuleName);
                    }
                }
            }

            if (!matchFound) {
                // Not among the modules listed by PmiRegistry; request both the
                // plain name and the name with the module suffix.
                if (config.getTrimmedProperty(key).equalsIgnoreCase("true")) {
                    // Both forms are added as given; the same name can appear more than once.
                    requestedModules.addElement(requestedModule);
                    requestedModules.addElement(requestedModule + kModuleSuffix);
                }
            }
        }
    } catch (Exception e) {
      // Propagate exceptions to the caller so that the agent knows the PMI failed to start.
      throw e;
    } 

    String[] modulesArray = new String[requestedModules.size()];
    requestedModules.copyInto(modulesArray);
    return modulesArray;
  }

}
