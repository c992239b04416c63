/*
 * Acts as an OSGi agent plugin entry point: getInstance builds an AutoProbeTransformer for the
 * given agent, and getName supplies a fixed display name.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiAgentPlugin;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;

public class AutoProbeTransformerWrapper
implements IOSGiAgentPlugin
{
    public IOSGiPlugin
    getInstance(
        IAgent agent)
    throws Throwable
    {
        // Each call creates a new transformer, and no instance is cached.
        return new AutoProbeTransformer(agent);
        
    }   /* end getInstance() */
    
    
    public String
    getName()
    {
        return "Autoprobe Transformer Wrapper";
    
    }   /* end getName() */
    
}   /* end class AutoProbeTransformerWrapper */
