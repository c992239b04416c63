package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The agent's code introspection service, over the AutoProbe transformer and its filter.
 */
public class ACodeIntrospectionService implements ICodeIntrospectionService
{
	private final IDynamicInstrumentationTransformer fTransformer;
	private final IDynamicInstrumentationFilter fFilter;
	private final IAgent fAgent;
	private final IModuleFeedbackChannel fFeedback;

	public ACodeIntrospectionService(IDynamicInstrumentationTransformer transformer, IDynamicInstrumentationFilter filter, IAgent agent,
		IModuleFeedbackChannel feedback)
	{
		fTransformer = transformer;
		fFilter = filter;
		fAgent = agent;
		fFeedback = feedback;
	}
}
