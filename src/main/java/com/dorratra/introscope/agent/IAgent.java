package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The agent running in this process, as tracers and extensions see it.
 */
public interface IAgent
{
	public IModuleFeedbackChannel IAgent_getModuleFeedback();
}
