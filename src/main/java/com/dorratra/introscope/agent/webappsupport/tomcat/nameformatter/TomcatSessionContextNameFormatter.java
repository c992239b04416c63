/*
 * Fills the {ContextName} placeholder in metric names with the name of the container that owns a
 * Tomcat session manager, read by reflection. A constructor probe takes the manager from its first
 * argument. A probe on any other method uses the called object only when its class name is exactly
 * org.apache.catalina.session.StandardSession, and asks it for its manager first. All other calls
 * return the metric name unchanged.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.webappsupport.tomcat.constants.KTomcatMonitoringConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;

/**
 * Resolves the context name for metrics of the session manager and StandardSession
 * by reading the name of the manager's container.
 * 
 * @see com.dorratra.introscope.agent.trace.INameFormatter
 */
public class TomcatSessionContextNameFormatter implements INameFormatter {
	private IAgent			fAgent;

	private static Module	sModule	= new Module("TomcatSessionContextNameFormatter");

	public TomcatSessionContextNameFormatter(IAgent agent) {
		fAgent = agent;

		if (getModuleFeedback().isDebugEnabled()) {
			agent.IAgent_getModuleFeedback().debug(sModule, "TomcatSessionContextNameFormatter: initializing...");
		}
	}


	public String INameFormatter_format(String metricName, InvocationData data) {
		String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();

		Object calledObject = data.getInvocationObject();
		if(KTomcatMonitoringConstants.kInitMethodName.equals(methodName)){
			return StringUtils.replace(metricName,KTomcatMonitoringConstants.kContextName,getNameFromManagerObject(data.getInvocationParameterAsObject(0)));
		} else if (KTomcatMonitoringConstants.kStandardSessionClassName.equals(calledObject.getClass().getName())){
			return StringUtils.replace(metricName,KTomcatMonitoringConstants.kContextName, getNameFromSessionObject(calledObject));
		}
		return metricName;
	}

	// returns the name of the manager's container, read via reflection
	private String getNameFromManagerObject(Object manager) {
		// Returned when the container is null or any reflective call throws; the exception is
		// logged. getMethod finds only public methods, inherited ones included.
		String contextName = "<not found>";
		
		if(manager == null){
			return "<no manager found>";
		}
		try {
			Method method = manager.getClass().getMethod("getContainer", null);
			if (method != null) {
				Object container = method.invoke(manager, null);
				if (container != null) {
					// A non-String result makes the cast throw; the catch below logs it and "<not
					// found>" is kept.
					contextName = (String) container.getClass().getMethod("getName", null).invoke(container, null);
				}
		}
	 }	catch (Exception e) {
			getModuleFeedback().error(sModule,new StringBuffer().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e).toString());
			getModuleFeedback().verbose(e);
			}
		return contextName;
	}
	
	/**
	 * Gets the session's manager through getManager and hands it to getNameFromManagerObject,
	 * which reports a null manager as "<no manager found>". If the lookup or call throws, the
	 * error is logged and null is returned instead of a name.
	 */
	private String getNameFromSessionObject(Object session) {
		try{
			Object manager = null;
			Method method = session.getClass().getMethod("getManager", null);
			if(method !=null){
				manager = method.invoke(session,null);
			}
			return getNameFromManagerObject(manager);
		} catch (Exception e) {
			getModuleFeedback().error(sModule,new StringBuffer().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e).toString());
			getModuleFeedback().verbose(e);
			return null;
			}
		}
	
	private IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}
	
	

}
