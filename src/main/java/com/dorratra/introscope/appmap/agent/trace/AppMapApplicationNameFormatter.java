/*
 * Resolves an application name for a traced invocation by running a servlet application name
 * loader that writes into a buffer, and returns that text interned, or null when nothing was
 * written. It also serves as an OSGi class plugin by loading its own Class by name once and
 * caching it in a static field.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.ServletApplicationNameLoader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/**
 * A name formatter for the application metric component.
 */
public class AppMapApplicationNameFormatter implements INameFormatter, IOSGiClassPlugin {

    private static final String kName = "AppMapApplicationNameFormatter";
    private static final Module kModule = new Module(kName);

    /**
     * Set only by the agent constructor; newGetComponentName reads module feedback through it, so
     * formatting relies on instances built with an agent.
     */
    IAgent fAgent;

    public AppMapApplicationNameFormatter() {
    }

    public AppMapApplicationNameFormatter(IAgent agent) {
        fAgent = agent;
    }

    /**
     * The prefix name is ignored; the result depends only on the invocation data.
     */
    public String INameFormatter_format(String aPrefixName, InvocationData data) {
        return newGetComponentName(data);
    }

    /**
     * Loads the application name for the invocation.
     * @param invocationData the relevant invocation data
     * @return the name, or null if none was found
     */
    protected String newGetComponentName(InvocationData invocationData) {
        String componentName = null;
        // The loader appends into this buffer, and an empty buffer afterwards means no name was
        // found, so null is returned rather than an empty string.
        StringBuffer nameBuffer = new StringBuffer(256);
        ServletApplicationNameLoader loader = new ServletApplicationNameLoader(getModuleFeedback(), kModule, nameBuffer);
        loader.executeSafe(invocationData);
        if (nameBuffer.length() != 0) {
            componentName = nameBuffer.toString();
        }
        if (componentName == null) {
            return null;
        }
        // Interning makes equal names share one String instance across invocations.
        return componentName.intern();
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return fAgent.IAgent_getModuleFeedback();
    }

	public Class getPluginClass() {
		if (pluginClassCache == null) {
			pluginClassCache = loadClass("com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameFormatter");
		}
		return pluginClassCache;
	}
	public String getName(){
     	 if (pluginClassCache == null) {
    			 pluginClassCache = loadClass("com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameFormatter");
    	 }
    	 return pluginClassCache.getName();
	}
    /**
     * Static, so one cache is shared by all instances and is filled on the first getPluginClass or
     * getName call.
     */
    static Class pluginClassCache;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as cause,
     * so the plugin methods need no throws clause.
     */
    static Class loadClass(String theClassName){
    	try {
    		return Class.forName(theClassName);
    	} catch (ClassNotFoundException ex){
    		throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    	}
    }
}
