/*
 * Appends a servlet call's web application name to a buffer the caller supplies. The request's own
 * class loader picks the helper from ServletHelperFactory. The buffer is only ever appended to, so
 * a caller that reuses it has to clear it first.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * Writes the name of the web application a servlet call belongs to into a buffer: the context
 * path of its request (the call's parameter 0), read through the servlet helper for the request's
 * class loader, or "rootContext" for the root context. Nothing is written when there is none.
 */
public class ServletApplicationNameLoader
{
	private final IModuleFeedbackChannel fFeedback;
	private final Module fModule;
	private final StringBuffer fName;

	public ServletApplicationNameLoader(IModuleFeedbackChannel feedback, Module module, StringBuffer name)
	{
		fFeedback = feedback;
		fModule = module;
		fName = name;
	}

	/**
	 * Loads the name; a failure is reported, not thrown, and leaves the buffer as it was.
	 */
	public void executeSafe(InvocationData data)
	{
		try
		{
			if (data.getInvocationParameterCount() < 1 || data.getInvocationParameterAsObject(0) == null)
				return;
			Object request = data.getInvocationParameterAsObject(0);
			// The request's loader, not the agent's, picks the helper, so the helper links against
			// the same javax.servlet classes as the request.
			IServletRequestHelper helper = ServletHelperFactory.getServletHelper(request.getClass().getClassLoader(), fFeedback);
			String name = (helper == null) ? null : helper.getApplicationName(request, data.getInvocationObject());
			if (name != null)
				fName.append(name.length() == 0 ? "rootContext" : name);
		}
		catch (Throwable t)
		{
			fFeedback.error(fModule, "The application name could not be read: " + t);
		}
	}
}
