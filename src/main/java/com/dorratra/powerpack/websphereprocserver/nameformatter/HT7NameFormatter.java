/*
 * Fills the {humantasks} placeholder of a metric name and builds a blame key from the task name.
 * The task name is the result of calling getName() by reflection on invocation parameter 0. Both
 * paths go through getTaskName, which reports its own failures and then gives null.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class formats the String that is sampled for the hT7 Metric resource,
 * filling the {humantasks} node in the metric path.
 * This will be the name returned by getName() of the first argument.
 */
public class HT7NameFormatter extends WPSNameFormatter {

	private static final String GET_NAME_METHOD = "getName";

	public HT7NameFormatter(IAgent agent)
		{
		super(agent);
		}

	protected String WPSNameFormatter_format( String metricName, InvocationData invocationdata) {
		String modifiedString = metricName;

		try {
			String taskName = getTaskName(invocationdata);
			// Colons in the task name are not replaced here.
			modifiedString = stringReplace(modifiedString,
					"{humantasks}", taskName);
		} catch (Exception exception) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_HumanTaskName", exception);
			}
		return modifiedString;

	}


	/**
	 * The getName method is looked up again on every call, not cached. Any failure, such as a null
	 * parameter 0 or a result that is not a String, is reported and gives null instead of
	 * throwing, so the declared exceptions never reach callers.
	 */
	private String getTaskName(InvocationData invocationdata)throws
	NoSuchMethodException, IllegalAccessException,
	InvocationTargetException
	{
		 Class[] parameterTypes = null;
		 Method method = null;
		 Method methodGetApplName = null;
		 String taskName = null;

		 try {
			Object firstArg = invocationdata.getInvocationParameterAsObject(0);
			// A null parameter-type array selects the no-argument getName.
			Method methodGetName = firstArg.getClass().getMethod
			(GET_NAME_METHOD, parameterTypes);
			taskName = (String)methodGetName.invoke(
					firstArg, parameterTypes);

		} catch (Exception exception) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_HumanTaskName", exception);
			}

		return taskName;
	}

	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index, InvocationData invocationdata)
	{
		return null;
	}

	/**
	 * The key holds the passed name and the task name, which is null when the lookup failed.
	 */
	public IBlameComponent getKey(
			IModuleFeedbackChannel feedbackChannel,
			String name,
			InvocationData data)
	{
		try {
			String taskName = getTaskName(data);
			return ABlameComponent.getArrayInstance(
				new Object[] {
						name,
						taskName
						});
		} catch (Exception e) {
			feedbackChannel.error(e);
		}
		return null;
	}


}
