/*
 * Produces the application name for an invocation for AppMap. When servlet support is already
 * attached, the name is the "Application Name" entry of its parameters map. Otherwise the first
 * invocation parameter is treated as the servlet request. A helper is chosen through that
 * request's class loader and asked for the name, and an empty name becomes "rootContext". Failures
 * are reported through the feedback channel and produce "UnknownApp", while ThreadDeath is
 * rethrown. The static quickGetComponentName lets a tracer run the same logic without a formatter
 * instance.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class AppMapApplicationNameFormatter implements INameFormatter, IOSGiPlugin {

	private static final String kName = "hc2.AppMapApplicationNameFormatter";
	private static final Module kModule = new Module(kName);
	private com.dorratra.introscope.agent.IAgent fAgent;
	/**
	 * Set by the agent-taking constructor, but formatting fetches a fresh channel from the agent
	 * on every call instead of reading this field.
	 */
	IModuleFeedbackChannel fFeedback;
	public AppMapApplicationNameFormatter() { }
	public AppMapApplicationNameFormatter(com.dorratra.introscope.agent.IAgent agent) {
		fAgent = agent;
		fFeedback = getModuleFeedback();
	}

	public String INameFormatter_format(String traceObject, InvocationData invocationData) {
		// traceObject is ignored. This needs the agent-taking constructor, because
		// getModuleFeedback dereferences fAgent.
		return quickGetComponentName(fAgent, getModuleFeedback(), invocationData);
	}
	
	public static final String quickGetComponentName(IAgent agent, IModuleFeedbackChannel feedback, InvocationData invocationData) {
		try {
			if (invocationData.hasServletSupport()) {
				// The map value is returned as is, so a missing entry yields null here rather than
				// "UnknownApp".
				return (String)invocationData.getServletSupport().servletParametersMap.get("Application Name");
			}
			
			// With no parameters, or a count of zero, there is no request to inspect, so no helper
			// is looked up.
			if (!invocationData.hasInvocationParametersAvailable() ||
				invocationData.getInvocationParameterCount() <= 0) {
				return "UnknownApp";
			}
			
			// first get an instance of a servlet helper for the app server.
			Object servletRequest = invocationData.getInvocationParameterAsObject(0);
			Object servlet = invocationData.getInvocationObject();
			// The helper is picked using the request object's own class loader and the agent's
			// feedback channel, not the feedback argument.
			IServletRequestHelper helper = ServletHelperFactory.getServletHelper(servletRequest.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
		return getServletContextName( helper, servletRequest, servlet);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) { try {
			feedback.verbose(t);
			feedback.error(kModule, "An error occurred getting the application name: "+t);
			return "UnknownApp";
		} catch (ThreadDeath td) {
			throw td;
		}
		catch (Throwable t2) {
			return "UnknownApp";
		}
 }
		}

	private static String getServletContextName(IServletRequestHelper helper, Object servletRequest, Object servlet) 
	{
		String contextName = helper.getApplicationName( servletRequest, servlet );
		// Need to handle the case where we're using the root context.
		// At least change this value to a sensible string instead of returning an empty string.
		if ( contextName != null )
		{
			// A null name passes through unchanged. For example, "" becomes "rootContext", while
			// "shop" is returned as "shop".
			if ( contextName.equals( "" ) ) 
			{
				contextName = "rootContext";
			}
		}
		return contextName;
	}

	private IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}
	
	public Class getPluginClass() {
		if (pluginClass == null) {
			pluginClass = classForName("com.dorratra.introscope.appmap.agent.trace.hc2.AppMapApplicationNameFormatter");
		}
		return pluginClass;
	}
	public String getName(){
		return getPluginClass().getName();
	}
	/** Like a static Class.forName() call, but converts ClassNotFoundException
     *  to NoClassDefFoundError.
     */
    static Class classForName(String className) { 
        try { 
            return Class.forName(className); 
        } catch (final ClassNotFoundException e) { 
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); 
        } 
    }
    static Class pluginClass;
}
