/*
 * Finds a human task's name through a chain of reflective calls, then uses it to fill the
 * {humantasks} placeholder and to build a blame key. getTaskName takes the TOM object from
 * getTom() on the last invocation parameter. It passes that object to getTaskTemplate on parameter
 * 0 and reads getName() from the returned template. Both callers share that method, which reports
 * failures itself and gives null.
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
 * This class formats the String that is sampled for the hT_K Metric resource,
 * filling the {humantasks} node in the metric path.
 * This will be the name of the human tasks.
 * 
 */
public class HumanTaskNameFormatter extends WPSNameFormatter {

	private static final String GET_DISPLAY_NAME_METHOD = "getDisplayName";
	private static final String GET_NAME_METHOD = "getName";
	private static final String GET_APPLICATION_NAME_METHOD =   "getApplicationName";
	private static final String GET_TOM_METHOD = "getTom";
	/**
	 * Compared with the toString of a Class, which carries the word class before the name, to test
	 * whether a type extends Object directly.
	 */
	private static final String GET_OBJECT_CLASS = "class java.lang.Object";
	private static final String GET_TASK_TEMPLATE_METHOD = "getTaskTemplate";
	private static final String BUSINESS_PROCESSES = "BusinessProcesses";
	private static final String BUSINESS_STATE_MACHINE = "BusinessStateMachines";

	public HumanTaskNameFormatter(IAgent agent)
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
			// The result of this lookup is not invoked; a parameter 0 without a public no-argument
			// getApplicationName makes it throw, so the name comes back null.
			methodGetApplName = firstArg.getClass().getMethod
				    (GET_APPLICATION_NAME_METHOD, parameterTypes);

				// With n parameters the TOM holder is at index n-1, for example index 2 when there
				// are three.
				int paramCount = invocationdata.getInvocationParameterCount();
				// the last argument carries the TOM information
				Object thirdArg = invocationdata.
				           getInvocationParameterAsObject(paramCount - 1);
				
				Method getTom = thirdArg.getClass().getMethod(GET_TOM_METHOD, parameterTypes);
				Object tomObject = getTom.invoke(thirdArg, parameterTypes);
				Object[] getTaskTempArgs = { tomObject };

	            String tomObjectSuperClassName =
                (tomObject.getClass().getSuperclass()).toString();

	             // getMethod needs the exact declared parameter type. If the TOM object's class
	             // extends Object directly, its own class is used. Otherwise its direct superclass
	             // is used, and deeper ancestors are never tried.
	             Class[] getTaskTemArgTypes    = {tomObject.getClass()};
                if(!tomObjectSuperClassName.equals(GET_OBJECT_CLASS)){
                    getTaskTemArgTypes = new Class[]
                    {tomObject.getClass().getSuperclass()};
                }

                method = firstArg.getClass().getMethod(
                           GET_TASK_TEMPLATE_METHOD, getTaskTemArgTypes);
                Object taskTemplate = method.invoke(firstArg, getTaskTempArgs);
                // The name is read from the template object, not from parameter 0.
                Method methodGetName = taskTemplate.getClass().getMethod
                            (GET_NAME_METHOD, parameterTypes);
                taskName = (String)methodGetName.invoke(
                            taskTemplate, parameterTypes);
        	 } catch (Exception exception) {
			// Any failure in the chain is reported here and gives a null name, so callers never
			// see the declared exceptions.
			getModuleFeedbackChannel().handleError("WProcServer_Error_HumanTaskName", exception);
			}
		return taskName;
	}
	
	public Object getObjectKey( IModuleFeedbackChannel feedbackChannel,
			int index,
			InvocationData invocationdata)
	{
		return null;
	}

	/**
	 * The key holds the passed name and the task name, which is null when any step of the chain
	 * failed.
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
