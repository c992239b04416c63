/*
 * Declares the remote callback that the agent feeds dynamic instrumentation results into, together
 * with a query for its characterizing Class. Both calls can throw ConnectionException when the
 * remote side cannot be reached.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * The Enterprise Manager's side of an asynchronous dynamic instrumentation request: takes each
 * result as it comes.
 */
public interface IBaseDINotification extends ICallback
{
	public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException;

	public Class getCharacterizingClass() throws ConnectionException;
}
