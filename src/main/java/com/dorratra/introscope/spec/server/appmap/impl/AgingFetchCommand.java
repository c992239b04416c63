/*
 * Fetches the agent's granularity over the agent bridge and uses it as the edge aging value for
 * the oracle. handleAgentCommand stores the value in a field that onAgentCommandCompletion later
 * reads, so it must run first.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.connection.IAgentBridgeCommand;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Command to fetch the aging information from agent
 *
 */
public class AgingFetchCommand implements IAgentBridgeCommand {
    /**
     * Stays 0 if completion runs before a fetch has stored a value.
     */
    private long edgeAgingValue = 0L;
    private final AppMapOracle fOracle;
    private final AppMapAgingFetchBehavior fBehavior;

    public AgingFetchCommand(AppMapOracle oracle, AppMapAgingFetchBehavior behavior) {
        fOracle = oracle;
        fBehavior = behavior;
    }

    public void handleAgentCommand(IAgentBridgeService bridge) throws ConnectionException {
        edgeAgingValue = bridge.getGranularityForAgent();
    }

    public void onAgentCommandCompletion(int command_result) {
        //a zero command_result means the aging value was fetched successfully
        if (command_result == 0) {
            boolean successSetAging = false;
            // Any Throwable counts as a failure, errors included, so the behavior is reset instead
            // of killed.
            try {
                fOracle.startDataStructureAging(edgeAgingValue);
                successSetAging = true;
            }
            catch (Throwable t) {
                successSetAging = false;
            }
            // Kills the behavior only after aging has started; any failure resets it.
            if (successSetAging)
                fBehavior.kill();
            else
                fBehavior.reset();
        } else {
            fBehavior.reset();
        }

    }
}
