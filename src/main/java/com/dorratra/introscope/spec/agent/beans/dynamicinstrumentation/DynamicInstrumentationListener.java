/*
 * Forwards each dynamic instrumentation result to a BaseDINotification; a ConnectionException
 * during delivery is caught and logged on the feedback channel, so the caller never sees it and
 * the result is not sent again.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * Passes each result on to the Enterprise Manager's notification; a failed delivery is logged.
 */
public class DynamicInstrumentationListener implements IDynamicInstrumentationListener
{
	private final IModuleFeedbackChannel fFeedback;
	private final Module fModule;
	private final BaseDINotification fNotification;

	/**
	 * @throws EndpointNotFoundException when there is no connection or no notification to deliver to
	 */
	public DynamicInstrumentationListener(IModuleFeedbackChannel feedback, Module module, PostOffice postOffice, BaseDINotification notification)
		throws EndpointNotFoundException
	{
		// The post office is only checked here, not kept; a missing one or a missing notification
		// stops construction, so a built listener always has a notification to call.
		if (postOffice == null || notification == null)
			throw new EndpointNotFoundException("No endpoint for dynamic instrumentation results"); // $NON-NLS-1$
		fFeedback = feedback;
		fModule = module;
		fNotification = notification;
	}

	public void deliverResult(DynamicInstrumentationResult result)
	{
		try
		{
			fNotification.executeOnResult(result);
		}
		catch (ConnectionException e)
		{
			// The error line carries only the message; the stack trace goes to the debug level.
			fFeedback.error(fModule, "Cannot deliver a dynamic instrumentation result"); // $NON-NLS-1$
			fFeedback.debug(fModule, "Cannot deliver a dynamic instrumentation result", e); // $NON-NLS-1$
		}
	}
}
