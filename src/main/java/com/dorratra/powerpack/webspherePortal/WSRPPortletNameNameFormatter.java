/*
 * Resolves the name of a remote portlet for an intercepted call and puts it into a metric name.
 * INameFormatter_format asks getPortletName, which first reuses a name already stored under
 * "PortletName" in the invocation data. If there is none, it walks the invoked object by
 * reflection: it gets a provider object from getStateChangeInformationProvider, or else from a
 * request-based getDynamicInformationProvider. It passes that provider with the first call
 * argument to getPortlet, then reads that portlet's definition name, with the superclass's
 * getPortletName as a last resort. A name it finds is cleaned, shared through PortalInfo with
 * WSRPProducerTracer and written back into the invocation data.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.PPUtils;
import com.dorratra.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WSRPPortletNameNameFormatter implements INameFormatter {
    /**
     * Empty type and argument arrays used to look up and invoke methods that take no arguments.
     */
    private static final Class[] kEmptyClassArray = new Class[0];
    private static final Object[] kEmptyObjectArray = new Object[0];
    
    
    /**
     * Names of the no-argument methods that executeMethod chains from the resolved portlet object
     * to its definition and then to the definition's name.
     */
    private static final String kGetPortletNameMethodName    = "getName";
    private static final String kGetPortletDefinitionMethodName    = "getPortletDefinition";
    
    /**
     * The call argument at this index is taken as the portlet definition and passed into every
     * reflective call below.
     */
    protected static final int kPortletDefParameterIndex = 0;
    /**
     * Token in the metric name that is replaced by the resolved portlet name; when no name is
     * found the token stays in the name.
     */
    private static final String kRemotePortletPlaceHolder = "{PortletName}";

    /**
     * Agent used only for its module feedback, to log errors.
     */
    protected final IAgent fAgent;


    public WSRPPortletNameNameFormatter(IAgent agent) {
        fAgent = agent;
    }

    /**
     * Returns the given method unchanged when it is not null; otherwise scans only the methods
     * declared directly on theClass, not inherited ones, and matches by name alone, so among
     * overloads the last match in getDeclaredMethods order wins and null is returned when nothing
     * matches.
     */
    protected Method getMethod(Class theClass, Method method, String methodName, boolean publicOnly) {
        if (method == null) {
            Method[] methods = theClass.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName))
                    method = methods[i];
            }
        }
        return method;
    }        
    
    private static String getFormatterName() {
        return "WSRPConsumerPortletNameNameFormatter";
    }

    /**
     * Calls a no-argument method declared on the object's own runtime class, not on a superclass.
     * It returns null for a null object or after logging a reflection failure, so the chained
     * calls near the end of getPortletName pass a null straight through.
     */
    protected Object executeMethod(Object object, String methodName) {
        if (object != null) {
            try {
                Method method = object.getClass().getDeclaredMethod(methodName, kEmptyClassArray);
                method.setAccessible(true);
                Object ret = method.invoke(object, kEmptyObjectArray);
                return ret;
            } catch (IllegalArgumentException e) {
                fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: " + methodName);
                e.printStackTrace();
            } catch (SecurityException e) {
                fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: " + methodName);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: " + methodName);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: " + methodName);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: " + methodName);
                e.printStackTrace();
            }
        }
        return null;
    }
    


    private String getPortletName(InvocationData data) {
        String portletName = null;

        // A name stored by an earlier call on the same invocation data is reused here, which skips
        // all the reflection below.
        portletName = (String) data.get("PortletName"); 
        if (portletName == null) {

            Object portletDefinitionObject = data.getInvocationParameterAsObject(kPortletDefParameterIndex);
               
            Method method = null;     
            Object param = null;
            
            try {
            	// First way to get the provider: any failure, including a null method from
            	// getMethod, is swallowed and leaves param null, which selects the request-based
            	// path below.
            	method = getMethod(data.getInvocationObject().getClass(), method, "getStateChangeInformationProvider", true);
            	method.setAccessible(true);
                Object[] invokeArgs = new Object[1];
                invokeArgs[0] = portletDefinitionObject;
            	param = method.invoke(data.getInvocationObject(), invokeArgs);
			} catch (Exception e) {
			}
			if (param == null) {
				// PortletUtils is loaded through the invoked object's own class loader rather than
				// the agent's.
				ClassLoader classLoader = data.getInvocationObject().getClass().getClassLoader();
				Class portletUtils = null;
				try {
					portletUtils = (Class) classLoader.loadClass("com.ibm.wps.pe.pc.std.core.PortletUtils");
				} catch (Exception ex) {
					fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading com.ibm.wps.pe.pc.std.core.PortletUtils class");
				}
				Method method1 = null;
				// If the class could not be loaded, method1 stays null, the invoke below throws
				// NullPointerException, that is caught and logged, and httpServletRequest stays
				// null.
				if (portletUtils != null)
					method1=getMethod(portletUtils, method1, "getInternalRequest", true);
				if (method1 != null)
					method1.setAccessible(true);
				Object[] params = new Object[1];
				params[0] = portletDefinitionObject;

				Object httpServletRequest = null;
				try {
					// The Class object is passed as the receiver, which reflection ignores when
					// the target method is static.
					Object internalRequest = (Object) method1.invoke(portletUtils, params);
					Method httpRequestMethod = getMethod(internalRequest.getClass(), null, "getHttpServletRequest", true);      
					httpRequestMethod.setAccessible(true);
					httpServletRequest = httpRequestMethod.invoke(internalRequest, kEmptyObjectArray); 
				} catch (IllegalArgumentException e) {
					fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: getHttpServletRequest");
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: getHttpServletRequest");
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: getHttpServletRequest");
					e.printStackTrace();
				} catch (NullPointerException e) {
					fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem loading" + " method: getHttpServletRequest");
				}

				// Always null; it is passed as the second argument of
				// getDynamicInformationProvider.
				Object secondParam = null;
				try {
					Method dynamicMethod = null;
					dynamicMethod = getMethod(data.getInvocationObject().getClass(), dynamicMethod, "getDynamicInformationProvider", true);
					dynamicMethod.setAccessible(true);
					Object[] invokeArgs = new Object[2];
					invokeArgs[0] = httpServletRequest;
					invokeArgs[1] = secondParam;
					// Overwrites param; if this call fails too, param stays null and getPortlet
					// then receives null as its second argument.
					param = dynamicMethod.invoke(data.getInvocationObject(), invokeArgs);
				} catch (Exception exc) {
				}

			}
 	
        	// Main lookup: getPortlet(definition, provider) gives the WSRP portlet object, then
        	// getPortletDefinition and getName give the name; any failure leaves portletName null
        	// for the fallback.
        	try {               	    
        		method = null;       	
        		method = getMethod(data.getInvocationObject().getClass(), method, "getPortlet", true);
        		method.setAccessible(true);
        		Object[] invokeArgs = new Object[2];
        		invokeArgs[0] = portletDefinitionObject;
        		invokeArgs[1] = param;
        		Object WSRPPortletObject = method.invoke(data.getInvocationObject(), invokeArgs);      	   

        		Object DefinitionObject = executeMethod(WSRPPortletObject, kGetPortletDefinitionMethodName);
        		portletName = (String) executeMethod(DefinitionObject, kGetPortletNameMethodName);
        	} catch (Exception e) {
        	}
        }
        if (portletName == null) {
            try {
                // Fallback: reads getPortletName declared on the superclass of the invoked
                // object's class, not on the class itself.
                Method meth = getMethod(data.getInvocationObject().getClass().getSuperclass(), null, "getPortletName", true);
                meth.setAccessible(true);
                portletName = (String) meth.invoke(data.getInvocationObject(), kEmptyObjectArray);            
            } catch (Exception e) {
            }
        }
        if (portletName == null) {
            // Logged again on every call whose lookups all fail, and the placeholder then stays in
            // the metric name.
            fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem getting the WSRP Consumer portlet name");
        } else {
        		// The name is cleaned for metric paths before it is stored, so PortalInfo and the
        		// invocation data both hold the cleaned form.
        		portletName = PPUtils.validateForMetric(portletName);
	        // Set the portlet name in the Portal Info
	        PortalInfo.setLastPortletName(portletName);
	
	        // if we detected the portlet name then add it to the invocation
	        // data otherwise the place holder for the portlet name remains in
	        // the metric path
	        data.put("PortletName", portletName);
        }
        // Return the portlet name.
        return portletName;
    }

    /**
     * A null name returns null without any lookup. Otherwise getPortletName always runs, storing
     * the name in PortalInfo even when the name has no placeholder, and its exceptions are logged
     * and leave the name unchanged. For example, "WSRP|{PortletName}|Render" with portlet
     * "Weather" becomes "WSRP|Weather|Render".
     */
    public String INameFormatter_format(String name, InvocationData data) {
        if (name == null) {
            return null;
        }

        String portletName = null;
        try {
            portletName = getPortletName(data);
        } catch (Exception e) {
          fAgent.IAgent_getModuleFeedback().error("Error: " + getFormatterName() + " a problem getting the WSRP Consumer portlet name." + 
          " It could be because WAS Portal server version being used is 6.0. Please comment WSRPProxyPortletForWAS61 tracer in the pbd and verify");
          e.printStackTrace();
        }
        if (portletName != null) {
            if (name.indexOf(kRemotePortletPlaceHolder, 0) >= 0) { 
                name = StringUtils.replace(name, kRemotePortletPlaceHolder, portletName);
            }
        }
        return name;
    }
}
