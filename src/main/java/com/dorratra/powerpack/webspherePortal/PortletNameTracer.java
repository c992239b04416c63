/*
 * Records which portlet an invocation object belongs to. When a traced call finishes, the first
 * invocation parameter is read reflectively: its public no-argument getName supplies the portlet
 * name, and its getClassName is used to drop the entry for a WSRP proxy portlet. A surviving name
 * is passed through PPUtils.validateForMetric, stored in the PortletNameCacheHashMap map under the
 * invocation object, and handed to PortalInfo as the last portlet name. The invoker and render
 * tracers in this package read that map with the same key, so they find a name for an object only
 * after this probe has finished for it. Resolved getName methods are cached per parameter class.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.PPUtils;
import com.dorratra.powerpack.webspherePortal.utils.PortletNameCacheHashMap;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Probe reads the portlet name from the portlet definition passed as the
 * first parameter and caches it for the invoking object.
 *  		                 
 * Parameters: No
 */
public class PortletNameTracer extends ASingleInstanceTracerFactory {

	/**
	 * Passed to getMethod so that only public methods taking no arguments are found.
	 */
	private final static Class[] kEmptyClassArray = new Class[0];

	/**
	 * Argument list for invoking the no-argument getters.
	 */
	private final static Object[] kEmptyObjectArray = new Object[0];

	private final static String kGetPortletNameMethodName = "getName";
	
	protected final static int kPortletDefParameterIndex = 0;
	
	private final boolean kDebug = true;

	private static final String kProxyPortletClass = "com.ibm.wps.wsrp.consumer.std.impl.ProxyPortlet";
	
	private static final String kGetClassName = "getClassName";

	private static final String kWSRPProxyPortlet = "WSRP proxy portlet";

	/**
	 * Maps a parameter's Class to its resolved getName Method. Reads and writes hold the
	 * PortletNameTracer class lock. Being static, it is shared by all instances, and each
	 * constructor call replaces it with an empty map.
	 */
	protected static HashMap classMethodHash;
	
	/**
	 * Map from invocation object to portlet name, filled in finishTrace and read by the other
	 * tracers.
	 */
	protected static Map hashMap;

	
	protected static IRegisteredBehavior cleanerBehavior;
	
	protected final IAgent fAgent;
	
	
	
	public PortletNameTracer(IAgent iAgent, AttributeListing attributeListing, 
			ProbeIdentification probeIdentification, Object obj) {

		super(iAgent, attributeListing, probeIdentification, obj);
		this.fAgent = iAgent;
		classMethodHash = new HashMap();				

		hashMap = PortletNameCacheHashMap.instance();
	}		
	
		
	public void ITracer_finishTrace(int index, InvocationData invocationData) {
		
		Object o = invocationData.getInvocationParameterAsObject(kPortletDefParameterIndex);
		// A null parameter, a missing getName or a failed call leaves portletName null, so nothing
		// is cached below.
		String portletName = (String)getSimpleResult( o, kGetPortletNameMethodName );					
		//Filter portlets that regard to WSRP proxy concept
		try{
		  // The proxy check is best effort: if getClassName is absent or returns null, the
		  // exception is swallowed and the name is still cached.
		  String className = (String) getMethod(o, kGetClassName);
		  // Both must match, so a non-proxy class whose portlet carries the proxy name is still
		  // cached.
		  if( className.equals(kProxyPortletClass) && portletName.equals(kWSRPProxyPortlet) )
		  {  
			  return;	
		  }
		}catch(Exception e){};

		if (portletName != null) {
            portletName = PPUtils.validateForMetric(portletName);                	        	    
			// This is the key that the invoker and render tracers look up later.
			Object key = invocationData.getInvocationObject();
	        hashMap.put(key, portletName);
	        PortalInfo.setLastPortletName( portletName );
		}
	}


	/**
	 * Invokes getName on p through the per-class cache. The second argument appears only in the
	 * error message, because the lookup uses getName whatever is passed. Returns null when p is
	 * null, when no usable method exists, or when the call throws.
	 */
	protected Object getSimpleResult(Object p, final String kPortletName) {	    
		Object result = null;
	    
	    try {
			if (p != null) {

				/*
				 * get pre-cached method
				 */
				Class pc = p.getClass();
				Method method;
				// Lookup and insert take the lock separately, so two threads can both resolve the
				// same class; the later put overwrites the earlier one.
				synchronized (PortletNameTracer.class) {
					method = (Method)classMethodHash.get(pc);
				}
				
				/*
				 * if method is not cached cache it
				 */
				if (method == null) {
					// A class without a usable getName stores null here, which reads back as a
					// miss, so the lookup runs again on each call for that class.
					method = getMethodSigniture(p, kGetPortletNameMethodName);
					synchronized (PortletNameTracer.class) {
						classMethodHash.put(pc, method);
					}
				}

				/*
				 * use cached method.
				 */
				if (method != null) {
					result = method.invoke(p, kEmptyObjectArray);
				}
			}
		} catch (Exception ex) {
			fAgent.IAgent_getModuleFeedback().error("Error: PortletNameTracer("+ this.getClass().toString()	+ ") a problem occurred while accessing " +
					kPortletName + "; Class=" + p.getClass().toString());
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Works like getSimpleResult, but resolves the named method on every call without caching; it
	 * is used for the getClassName check.
	 */
	protected Object getMethod(Object p, final String kPortletName) {	    
		Object result = null;
	    
	    try {
			if (p != null) {

				/*
				 * method is looked up on every call, not cached
				 */
				Method method =null;
				
				if (method == null) {
					method = getMethodSigniture(p, kPortletName);
				}

				if (method != null) {
					result = method.invoke(p, kEmptyObjectArray);
				}
			}
		} catch (Exception ex) {
			fAgent.IAgent_getModuleFeedback().error("Error: PortletNameTracer("+ this.getClass().toString()	+ ") a problem occurred while accessing " +
					kPortletName + "; Class=" + p.getClass().toString());
			ex.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Resolves the public no-argument method named kMethodName on obj's runtime class, inherited
	 * methods included. Logs and returns null when no such method exists or when the method is
	 * abstract.
	 */
	protected Method getMethodSigniture(Object obj, final String kMethodName) {
		Method method =null;
		try {
		    method = obj.getClass().getMethod(kMethodName, kEmptyClassArray);
		}
		catch (Exception ex) {
			fAgent.IAgent_getModuleFeedback().error("Error: PortletNameTracer a problem occurred" +
					"while getting signiture of method " + kMethodName + "; Class=" + obj.getClass().toString());
			ex.printStackTrace();
		}
		if (method == null) {
		    fAgent.IAgent_getModuleFeedback().error("Error: PortletNameTracer no " + kMethodName
		    		+ " method found");
		    return null;
		}

		int mods = method.getModifiers();
		if (Modifier.isAbstract(mods)) {
            fAgent.IAgent_getModuleFeedback().error("Error: PortletNameTracer " +
            		kMethodName + " is an abstract method");
			return null;
		}
		return method;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {

		return ReentrancyLevel.kNone; 
	
	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void ITracer_startTrace(int index, InvocationData invocationData) {

		
	}

}
