package com.dorratra.introscope.agent.webappsupport.tomcat.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.webappsupport.tomcat.constants.KTomcatMonitoringConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

 /**
 * TomcatNameFormatter for correcting the name of metrics reporting the number of threads.
 * Uses WeakHashMap to relate between thread pool objects and the name of the thread pool.
 * The formatter:
 * - looks up the name of a thread pool object
 * - keeps the name in a registry
 * - returns the name of the thread pool
 */
public class TomcatTPNameFormatter implements INameFormatter {

	private IAgent fAgent;
	private static String kHookMethodName = "setName";
	private static Module sModule = new Module("TomcatThreadPoolNameFormatter");
	/**
	 * Weak keys let thread pool objects be collected once they are unused. The map is synchronized
	 * because probes can fire on many threads.
	 */
	private static Map sPoolMap = Collections.synchronizedMap(new WeakHashMap());
	
		
	/**
	 * Constructor for TomcatTPNameFormatter.
	 *  
	 * @param agent - An instance of IAgent so we can drive feedback to IntroscopeAgent.log.
	 */
	public TomcatTPNameFormatter(IAgent agent) {
		fAgent = agent;
		if (getModuleFeedback().isDebugEnabled()) {
			agent.IAgent_getModuleFeedback().debug(sModule, "TomcatThreadPoolNameFormatter: initializing...");
		}
	}

	public String INameFormatter_format(String metricName, InvocationData data) {
		String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		if (getModuleFeedback().isDebugEnabled()) {
			getModuleFeedback().debug(sModule, "TomcatThreadPoolNameFormatter. Methodname: \"" + methodName + "\"");
		}
		
		// On a setName probe, the invocation object is the pool and parameter 0 is the new name.
		if (kHookMethodName.equals(methodName)) {
			if(getModuleFeedback().isDebugEnabled()){
				getModuleFeedback().debug(sModule,"running hook method for nameformatter");
			}
			Object threadPool = data.getInvocationObject();
			String poolName = (String)data.getInvocationParameterAsObject(0);
			// Only the first name set on a pool is recorded. A later setName still returns its own
			// name in this call, but other probes keep reporting the first name.
			if(sPoolMap.get(threadPool)==null){
				sPoolMap.put(threadPool,poolName);
				if(getModuleFeedback().isDebugEnabled()){
					fAgent.IAgent_getModuleFeedback().debug(sModule, new StringBuffer().append("registered ThreadPool ").append(poolName).toString());
				}	
			}
			return StringUtils.replace(metricName,KTomcatMonitoringConstants.kThreadPoolName,poolName);
		} else {
			Object threadPool = data.getInvocationObject();
			if(sPoolMap.get(threadPool) != null){
				String poolName = (String)sPoolMap.get(threadPool);
				return StringUtils.replace(metricName,KTomcatMonitoringConstants.kThreadPoolName,poolName);
			} else {
				// Pools with no recorded setName share this fallback name.
				return StringUtils.replace(metricName,KTomcatMonitoringConstants.kThreadPoolName,"default thread pool");
			}
		}
	}

	/**
	 * private IModuleFeedbackChannel getModuleFeedback
	 * @return IModuleFeedbackChannel associated with this class
	 */
	private IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}
}
