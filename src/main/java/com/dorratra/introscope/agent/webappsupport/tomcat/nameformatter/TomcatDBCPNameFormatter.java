/*
 * Fills the {driverURI} placeholder in metric names with the JDBC URL behind a pooled connection.
 * On a constructor probe it reads the URL by reflection from the first argument's getMetaData()
 * result and cleans it with checkMetricName. It then registers the URL in the static PoolCache
 * under the second argument, the pool. Probes on other methods look up their called object in that
 * cache, so a pool gets its URL only after its constructor probe has run; before that the name
 * comes back unchanged.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

 /**
 * TomcatNameFormatter for reading the URL from the Connection in Tomcats DBCP-DataSource
 */
public class TomcatDBCPNameFormatter implements INameFormatter {

	private IAgent fAgent;

	/**
	 * "<init>" is the JVM's internal name for constructors, so the first branch of
	 * INameFormatter_format handles constructor probes.
	 */
	private static String kInitMethodName = "<init>";

	private static Module sModule = new Module("TomcatDBCPNameFormatter");
	
	private static PoolCache sPoolMap = new PoolCache();

	
	public TomcatDBCPNameFormatter(IAgent agent) {
		fAgent = agent;
		if (getModuleFeedback().isDebugEnabled()) {
			getModuleFeedback().debug(sModule, "TomcatDBCPNameFormatter: initializing...");
		}
	}

	public String INameFormatter_format(String metricName, InvocationData data) {
		String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		if (getModuleFeedback().isDebugEnabled()) {
			getModuleFeedback().debug(sModule, "methodname: \"" + methodName + "\"");
		}
		
		if (kInitMethodName.equals(methodName)) {
			if(getModuleFeedback().isDebugEnabled()){
				getModuleFeedback().debug(sModule,"running init method nameformatter");
			}
			Object connectionObj = data.getInvocationParameterAsObject(0);
			Object objectPool = data.getInvocationParameterAsObject(1);
			
			
			// Stays "<not found>" when the connection is null, getMetaData returns null, or
			// reflection throws before a URL is read.
			String url="<not found>";
			try {
			if(connectionObj != null){
				// getMethod also finds public methods inherited from superclasses. When
				// none is found it throws NoSuchMethodException, which is logged below.
				Method method = connectionObj.getClass().getMethod("getMetaData",null);
				
					if(method != null){
						Object metaData = method.invoke(connectionObj,null);
						if(metaData != null){
								url = this.findURLFromMetaData(metaData, metaData.getClass());
							if(getModuleFeedback().isDebugEnabled()){
								getModuleFeedback().debug(null,new StringBuffer().append("URL = ").append(url).toString());
							}
						url = checkMetricName(url);
						}
					}
				
			}
			
			} catch (Exception e1){
				getModuleFeedback().error(sModule,new StringBuffer().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e1).toString());
				getModuleFeedback().verbose(e1);				
			}
			// Only the first URL seen for a pool is stored; a later constructor probe for the same
			// pool keeps that entry but still returns a name built from its own URL.
			if(sPoolMap.get(objectPool)==null){
				metricName = StringUtils.replace(metricName,KTomcatMonitoringConstants.kDriverURL,url);
				sPoolMap.put(objectPool,url);
				if(getModuleFeedback().isDebugEnabled()){
					getModuleFeedback().debug(sModule,new StringBuffer().append("registered Pool for URL: ").append(url).toString());
				}	
			}
			return StringUtils.replace(metricName, KTomcatMonitoringConstants.kDriverURL, url);			
		} else {
			// Here the called object serves as the pool key; without an entry the metric name
			// keeps its placeholder.
			Object calledObject = data.getInvocationObject();
			if(sPoolMap.get(calledObject) != null){
				String uri = (String)sPoolMap.get(calledObject);
				return StringUtils.replace(metricName,KTomcatMonitoringConstants.kDriverURL,uri);
			}
		}		
		return metricName;
	}

	/**
	 * Searches c and then each superclass for a declared no-argument getURL, stopping before
	 * java.lang.Object. For example, if metadata class A extends B and only B declares getURL, the
	 * lookup on A throws and the recursion finds it on B. If the call fails, the error is logged
	 * and a message string is returned in place of a URL.
	 */
	private String findURLFromMetaData(Object o, Class c) {
		Method met = null;
		String url = "<URL not found>";
		try {
			met = c.getDeclaredMethod("getURL",null);
		} catch ( NoSuchMethodException nsme ){
			if(c.getSuperclass().getName().equals("java.lang.Object")){
				return "no getURI in Connection's hierarchy";
			} else {
				return findURLFromMetaData(o,c.getSuperclass());
			}
			
		}
		if(met != null){
			try {
				url = (String) met.invoke(o,null);
				return url;
			} catch (Exception e) {
				getModuleFeedback().error(sModule,new StringBuffer().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e).toString());
				getModuleFeedback().verbose(e);
				return "Exception in call on getURI";
			} 
		} else {
			return "no getURI in Connection's hierarchy";
		}
	}
	/**
	 * Swaps ':' for '_' and cuts at the first '?', so query parameters are dropped; e.g.
	 * "db:host/x?u=1" becomes "db_host/x".
	 */
	private String checkMetricName(String origMetricName) {
		origMetricName = StringUtils.replace(origMetricName,":","_");
		if (origMetricName.indexOf("?") > -1) {
			origMetricName = origMetricName.substring(0,origMetricName.indexOf("?"));
		}		
		return origMetricName;
	}
	
	
	private IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}
	
	/**
	 * put writes to the calling thread's map and to the synchronized shared map. get tries the
	 * thread's map first and copies a shared-map hit into it, so repeat reads on that thread skip
	 * the lock. null means no entry.
	 */
	private static class PoolCache {
		private Map methodMap;
		private ThreadLocal threadLocalMethodMap;
		
		public PoolCache() {
			methodMap = Collections.synchronizedMap(new HashMap());
			threadLocalMethodMap	= new ThreadLocal() {
				protected Object initialValue() {
					return new HashMap();
				}
			};			
		}

		private HashMap getThreadLocalMap() {
			return (HashMap) threadLocalMethodMap.get();
		}

		public Object put(Object key, Object value) {
			
			getThreadLocalMap().put(key, value);
			return methodMap.put(key, value);
		}

		public Object get(Object key) {
			
			Object result = getThreadLocalMap().get(key);
			
			if (result == null) {
				result = methodMap.get(key);
				if (result != null) {
		    		getThreadLocalMap().put(key, result);
				}
				
			}
			
			return result;
		}
		
	}

}
