/*
 * A name formatter for business transaction components whose format call ignores both its prefix
 * and its invocation data and always returns one fixed string. It also acts as an OSGi class
 * plugin that loads its own Class by name and caches it.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

/**
 * A name formatter for the business transaction component
 */
public class AppMapBtcNameFormatter implements INameFormatter, IOSGiClassPlugin {

    private static final String kName = "AppMapBtcNameFormatter";
    private static final Module kModule = new Module(kName);

    IAgent fAgent;

    public AppMapBtcNameFormatter(IAgent agent) {
        fAgent = agent;
    }

    public AppMapBtcNameFormatter() {
    }

    /**
     * Every invocation yields this same literal, whatever the data.
     */
    public String INameFormatter_format(String aPrefixName, InvocationData data) {
        return "UseBizDefSupportBean";
    }

    public Class getPluginClass() {
		if (pluginClassCache == null) {
			pluginClassCache = loadClass("com.dorratra.introscope.appmap.agent.trace.AppMapBtcNameFormatter");
		}
		return pluginClassCache;
	}
	public String getName(){
     	 if (pluginClassCache == null) {
    			 pluginClassCache = loadClass("com.dorratra.introscope.appmap.agent.trace.AppMapBtcNameFormatter");
    	 }
    	 return pluginClassCache.getName();
	}
    /**
     * Static, filled on the first plugin call.
     */
    static Class pluginClassCache;

    /**
     * Rethrows a missing class as NoClassDefFoundError.
     */
    static Class loadClass(String theClassName){
    	try {
    		return Class.forName(theClassName);
    	} catch (ClassNotFoundException ex){
    		throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    	}
    }
}
