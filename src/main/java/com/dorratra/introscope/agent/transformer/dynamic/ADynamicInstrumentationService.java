package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The agent's dynamic instrumentation service: on when the profile sets
 * introscope.autoprobe.dynamicinstrument.enabled.
 */
public class ADynamicInstrumentationService implements IDynamicInstrumentationService
{
	public static final String kEnabledProperty = "introscope.autoprobe.dynamicinstrument.enabled";

	private final IAgent fAgent;
	private final IDynamicInstrumentationTransformer fTransformer;
	private final IModuleFeedbackChannel fFeedback;

	public ADynamicInstrumentationService(IAgent agent, IDynamicInstrumentationTransformer transformer, IModuleFeedbackChannel feedback)
	{
		fAgent = agent;
		fTransformer = transformer;
		fFeedback = feedback;
	}

	public boolean isEnabled()
	{
		return fAgent.IAgent_getIndexedProperties().getBooleanProperty(kEnabledProperty, false);
	}

	/**
	 * This service keeps no status of its own; the transformer computes it from the directives.
	 */
	public int getDynamicInstrumentationStatusCode(boolean forceRecomputation)
	{
		return -1;
	}

	public void forceBroadcast()
	{
		fFeedback.debug("Dynamic instrumentation status: " + fTransformer.getDynamicInstrumentationService().isEnabled()); // $NON-NLS-1$
	}
}
