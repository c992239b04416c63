/*
 * Agent service that reports version 2 and, when started, creates an AgentThreadDumpService and
 * passes the agent and configuration map on to it.
 */
package com.dorratra.introscope.ext.agent.threaddump_14;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.ext.agent.threaddump.AgentThreadDumpService;

import java.util.Map;

public class AgentThreadDumpServiceVersionCheck implements IAgentService {

    /**
     * Null until startService runs; each start call replaces it with a new instance.
     */
    private AgentThreadDumpService threadDumpService;

    public int IAgentService_getServiceVersion() {
        return 2;
    }

    public void IAgentService_startService(IAgent agent, Map configArgs) throws Exception {
        // delegate to AgentThreadDumpService
        threadDumpService = new AgentThreadDumpService();
        threadDumpService.IAgentService_startService(agent, configArgs);
    }

}
