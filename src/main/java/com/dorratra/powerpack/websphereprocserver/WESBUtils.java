/*
 * Gives the WESB probe small helpers: reflective calls of public methods on objects or classes,
 * warning logs keyed by localized message keys through the shared WPSCustomFeedBackChannel, and
 * replacement of the characters listed in KWESBConstants.
 */
package com.dorratra.powerpack.websphereprocserver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WESBUtils implements KWESBConstants {
		
	public static Object invokeMethodOnObject(Object object, String methodName) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
	IllegalAccessException, InvocationTargetException {
		// Empty type and argument arrays select the public no-argument overload.
		return invokeMethodOnObject(object,methodName,new Class[0],new Object[0]);
	}
	
	public static Object invokeMethodOnObject(Object object, String methodName, Class[]parameterTypes,Object[]args) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
	IllegalAccessException, InvocationTargetException {
		Class clazz = object.getClass();
		// getMethod finds public methods, inherited ones included, unlike the getDeclaredMethod
		// lookup in NavigationWorkerUtil.
		Method method = clazz.getMethod(methodName, parameterTypes);
		return method.invoke(object, args);		
	}

	public static Object invokeMethodOnClass(Class clazz,String methodName) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
	IllegalAccessException, InvocationTargetException {
		return invokeMethodOnClass(clazz,methodName,new Class[0],new Object[0]);
	}
	
	public static Object invokeMethodOnClass(Class clazz, String methodName, Class[]parameterTypes,Object[]args) throws NoSuchMethodException,
	IllegalAccessException, InvocationTargetException {		
		Method method = clazz.getMethod(methodName, parameterTypes);
		// The null receiver means only static methods can be called this way; an instance method
		// makes invoke throw NullPointerException.
		return method.invoke(null, args);
	}

	public static void handleError(IAgent agent, String localizedKey, Throwable t){
		IModuleFeedbackChannel moduleFeedbackChannel = WPSCustomFeedBackChannel.getWPSCustomFeedBackChannel(agent);
		// The throwable is attached only in verbose mode. Either way the channel's warn drops the
		// message unless its warnLogging flag is set, and that flag stays false until
		// refreshLogLevels runs.
		if (moduleFeedbackChannel.isVerboseEnabled()){
			moduleFeedbackChannel.warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey),t);
		}else{
			moduleFeedbackChannel.warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
		}
	}
	
	public static String formatToBeResourceSafe(String value) {
		return StringUtils.replaceIllegalChars(value, kIllegalResourceChars, kResourceReplacementChar);
	}	
}
