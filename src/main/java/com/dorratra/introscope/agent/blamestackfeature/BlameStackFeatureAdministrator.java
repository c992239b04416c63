package com.dorratra.introscope.agent.blamestackfeature;

/**
 * The agent's one administrator of the features (IBlameStackFeature) that work alongside its blame
 * stacks. The services that ask the agent for it only make sure it exists before their tracers run;
 * no caller asks it for more.
 */
public final class BlameStackFeatureAdministrator
{
}
