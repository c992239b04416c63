package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This class formats the String that is sampled for the hStart Metric resource,
 * filling the {humantasks} node in the metric path.
 * This will be the name of the human tasks /steps.
 */
public class HStartNameformatter extends WPSNameFormatter {

	public HStartNameformatter(IAgent agent)
	{
		super(agent);
	}

	protected String WPSNameFormatter_format(String metricName, InvocationData invocationdata) {
		String modifiedString = metricName;

		try
		{
			// Parameter 0 must be a String. Otherwise the cast throws, the error is reported, and
			// the name is returned without replacement or colon cleanup.
			String firstArg =
            (String) invocationdata.getInvocationParameterAsObject(0);
			modifiedString =
            stringReplace(modifiedString,"{humantasks}",
                    firstArg);

			// Prevent Bad Characters in Metric Names
			if (modifiedString != null)
			{
				modifiedString = modifiedString.replaceAll(":", "_");
			}
		} catch (Exception exception) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_HumanTaskName", exception);
		}
		return modifiedString;
		}
	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index, InvocationData invocationdata)
	{
		return null;
	}

	public IBlameComponent getKey(
			IModuleFeedbackChannel feedbackChannel,
			String name,
			InvocationData data)
	{
		// The key is the name plus raw parameter 0, with no colon replacement. A failed cast is
		// not caught here.
		return ABlameComponent.getArrayInstance(
			new Object[] {
					name,
					(String) data.getInvocationParameterAsObject(0)
					});
	}


}
