/*
 * Fills Java component metric names and blame keys from the first parameter of the traced call,
 * which is cast to a java.lang.reflect.Method. The format hook passes the method's declaring class
 * name and method name to stringReplace for the {javacompclass} and {javacompmethod} placeholders.
 * getKey builds a two-part blame component of the metric pattern and that class name, and
 * getObjectKey always returns null.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class JavaAdapterNameFormatter extends WPSNameFormatter {

	public JavaAdapterNameFormatter(IAgent agent){
		super(agent);
	}
	
	@Override
	protected String WPSNameFormatter_format(String metricName, InvocationData invocationdata) {
		
		String modifiedString=metricName;
		Method method = null;
		try {
			// get the name from the InvokeMethod ImplClass object
			Object obj =  invocationdata.getInvocationParameterAsObject(0);

			// If the first parameter is not a Method, this cast throws a ClassCastException; the
			// catch below reports it, and the metric name is returned unchanged.
			method = (Method) obj;

			// A null first parameter leaves both placeholders untouched.
			if (method != null) {
				String result = method.getDeclaringClass().getName();
				modifiedString = stringReplace(modifiedString, "{javacompclass}", result);	
				result = method.getName();
				modifiedString = stringReplace(modifiedString, "{javacompmethod}", result);
			}
			
		} catch (Exception exception) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_JavaComponentName", exception);
		}

		return modifiedString;
	}

	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int logoutput, InvocationData invocationData) {
		return null;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricPattern, InvocationData invocationData) {
		Object obj =  invocationData.getInvocationParameterAsObject(0);
		// Unlike in the format hook, exceptions from this parameter read and cast are not caught
		// here. A null Method yields a null key.
		Method method = (Method) obj;
		if (method != null) {
			String result = method.getDeclaringClass().getName();
			return ABlameComponent.getArrayInstance(new Object[]{metricPattern,result});
		}
		return null;
	}
}
