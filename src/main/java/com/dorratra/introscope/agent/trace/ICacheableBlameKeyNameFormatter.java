/*
 * Extends INameFormatter with getKey, which gives the IBlameComponent for a name and call, so that
 * a formatted result can be cached under that key instead of being reformatted on each call.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A name formatter that also tells the blame component of a call without formatting its name, so
 * that the formatted name can be kept per component.
 */
public interface ICacheableBlameKeyNameFormatter extends INameFormatter
{
	public IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data);
}
