/*
 * Declares the requests the Enterprise Manager makes as a message service: a status query, a
 * lookup of instrumentation by method and class patterns, and adding or removing such
 * instrumentation, each answered with a result object.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The agent's dynamic instrumentation bean as the Enterprise Manager calls it.
 */
public interface IAgentDynamicInstrumentationServiceWithCallbacks extends IMessageService
{
	public DynamicInstrumentationResult getDynamicInstrumentationStatus();

	public InstrumentationInfoResult getInstrumentationInfo(String methodPattern, String classPattern);

	/**
	 * Traces the methods the patterns name with the tracer type (null or DynamicBlamePointTracer)
	 * under the resource name, and redefines their classes.
	 */
	public InstrumentationInfoResult addInstrumentation(String methodPattern, String classPattern, String resourceName, String tracerType,
		String groupName);

	/**
	 * Takes the same arguments as addInstrumentation.
	 */
	public InstrumentationInfoResult removeInstrumentation(String methodPattern, String classPattern, String resourceName, String tracerType,
		String groupName);
}
