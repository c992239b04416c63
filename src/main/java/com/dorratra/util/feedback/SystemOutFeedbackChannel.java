/*
 * A channel that prints to System.out at level INFO, named after the application and using that
 * name as its module.
 */
package com.dorratra.util.feedback;

/**
 * The feedback channel of a small tool: writes errors, warnings and information to System.out.
 */
public class SystemOutFeedbackChannel extends ApplicationFeedback
{
	public SystemOutFeedbackChannel(String applicationName)
	{
		super(applicationName, new Module(applicationName), SeverityLevel.INFO, System.out);
	}
}
