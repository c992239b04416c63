/*
 * Declares one premain hook that receives the agent and the AutoProbe transformer and instruments
 * bootstrap classes with them.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;

/**
 * An instrument plugin that instruments classes of the bootstrap class loader, which the AutoProbe
 * transformer itself skips.
 */
public interface IBootstrapTransformer
{
	public void executePremainTransform(IAgent agent, IDynamicInstrumentationTransformer transformer);
}
