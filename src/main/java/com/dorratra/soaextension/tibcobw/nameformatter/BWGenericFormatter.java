/*
 * Turns a metric name template into a concrete name. INameFormatter_format replaces each
 * placeholder it finds with the value the subclass reads from the invocation, passed through
 * TibcoBWUtils.formatToBeResourceSafe. A getter is called only when its placeholder appears in the
 * name, so a subclass's lookup runs only for names that need it.
 */
package com.dorratra.soaextension.tibcobw.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.StringUtils;

/**
 * Base of the web-service name formatters: fills {namespace}, {webserviceuri} and
 * {operationname} with what the subclass reads from the call.
 */
public abstract class BWGenericFormatter implements INameFormatter, KConstants
{
	/**
	 * Kept for subclasses, which reach it through getAgent.
	 */
	private final IAgent fAgent;

	public BWGenericFormatter(IAgent agent)
	{
		fAgent = agent;
	}

	protected IAgent getAgent()
	{
		return fAgent;
	}

	public abstract String getNamespace(InvocationData data);

	public abstract String getWebServiceURI(InvocationData data);

	public abstract String getOperationName(InvocationData data);

	public String INameFormatter_format(String name, InvocationData data)
	{
		// name must not be null, since indexOf is called on it before anything else.
		if (name.indexOf("{namespace}") >= 0)
			name = StringUtils.replace(name, "{namespace}", TibcoBWUtils.formatToBeResourceSafe(getNamespace(data)));
		if (name.indexOf("{webserviceuri}") >= 0)
			name = StringUtils.replace(name, "{webserviceuri}", TibcoBWUtils.formatToBeResourceSafe(getWebServiceURI(data)));
		if (name.indexOf("{operationname}") >= 0)
			name = StringUtils.replace(name, "{operationname}", TibcoBWUtils.formatToBeResourceSafe(getOperationName(data)));
		return name;
	}
}
