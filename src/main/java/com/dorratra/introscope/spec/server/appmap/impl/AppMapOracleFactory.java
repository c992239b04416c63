/*
 * Plugin entry that hands out the single AppMapOracle15 instance and attaches the given agent to
 * it.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiAgentPlugin;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;

public class AppMapOracleFactory implements ITraceSupportFactory, IOSGiAgentPlugin {

        public int ITraceSupportFactory_getVersion() {
            return 1;
        }

        public ITraceSupport getTraceSupportInstance() {
            return AppMapOracle15.getInstance();
        }

        public AppMapOracleFactory() {
            
        }
        
        /**
         * Attaches the agent to the shared singleton and ignores setAgent's result.
         */
        public AppMapOracleFactory(IAgent agent) {
            AppMapOracle15.getInstance().setAgent(agent);

        }

        /**
         * Reattaches the agent on each call and returns this factory rather than a new one.
         */
        public IOSGiPlugin getInstance(IAgent agent) throws Throwable {
            AppMapOracle15.getInstance().setAgent(agent);
            return this;        
        }

        public String getName() {
            return "AppMapOracleFactory";
        }
}
