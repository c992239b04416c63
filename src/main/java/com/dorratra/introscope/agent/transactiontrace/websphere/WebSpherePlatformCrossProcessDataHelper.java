/*
 * A cross-process callback that adds no parameters. It only logs the thread's correlation id at
 * debug level each time outgoing data is taken.
 */
package com.dorratra.introscope.agent.transactiontrace.websphere;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Told before a thread's outgoing cross-process data is taken in a WebSphere server.
 */
public class WebSpherePlatformCrossProcessDataHelper implements SharedCrossProcessData.ICrossProcessDataCallBack
{
	private final IModuleFeedbackChannel fFeedback;

	public WebSpherePlatformCrossProcessDataHelper(IModuleFeedbackChannel feedback)
	{
		fFeedback = feedback;
	}

	public void prepareOptionalParameters(SharedCrossProcessData data)
	{
		// the callers tell of no parameter that WebSphere adds
		fFeedback.debug("WebSphere cross-process data: " + data.getCorrelationID()); // $NON-NLS-1$
	}
}
