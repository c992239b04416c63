package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base for tracers that reach servlet objects only through reflection, using method indexes
 * resolved by the shared static m_methodCache. That cache must be assigned before any helper below
 * runs, because every helper dereferences it. Failures are reported through AgentShim and turned
 * into null, false or no action rather than thrown to the traced application.
 */
public abstract class PPAbstractTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Zero-length arrays cannot be altered, so one shared instance serves every zero-argument
	 * lookup and call.
	 */
	public static final Class []	kEmptyClassArray			= new Class[0];
	public static final Object []	kEmptyObjectArray			= new Object[0];
	public static final char		kchMetricComponentSeparator	= '|';
	protected static final String kstClassName_HttpServletRequest	= "javax.servlet.http.HttpServletRequest";
	protected static final String kstClassName_HttpServletResponse	= "javax.servlet.http.HttpServletResponse";
	protected static final String kstClassName_HttpServletResponseWrapper = "javax.servlet.http.HttpServletResponseWrapper";
	public static final String kstTracerName = "PPAbstractTracer";
	
	/** Abstract method cache, used to retrieve reflective methods for this tracer */
	protected static AbstractMethodCache 		m_methodCache	= null; 

	public PPAbstractTracer(IAgent agent, AttributeListing att,
            ProbeIdentification probeInformation, Object customerObject)
                 throws AgentNotAvailableException
    {
        super(agent, att, probeInformation, customerObject);
    }
	
	/**
	 * abstract method for getting tracer name.
	 *
	 * @return the name of this tracer.
	 */
	public abstract String getTracerName();
	
	/**
	 * Retrieve the given method object using the method index.
	 * 
	 * @param object 
	 * @param index
	 * @param invocationData
	 * @param argClassArray
	 * 
	 * @return A method object for the given index.  If the method index does not exist, null is returned.
	 */
	protected static Method getMethodCached (Object object, int index, InvocationData invocationData, Class[] argClassArray)
	{
    	// Errors are always labelled with PPAbstractTracer's name, even when a subclass hides
    	// kstTracerName with its own value.
    	return m_methodCache.getMethod(object, index, invocationData, argClassArray, PPAbstractTracer.kstTracerName);		
	}

	/**
	 * Retrieve the given method object using the method index.
	 * 
	 * @param classObj
	 * @param index
	 * @param invocationData
	 * @param argClassArray
	 * 
	 * @return A method object for the given index.  If the method index does not exist, null is returned.
	 */
	protected static Method getMethodCachedForClass (Class classObj, int index, InvocationData invocationData, Class[] argClassArray)
	{
    	// Same lookup as getMethodCached, but starting from a Class, so no instance is needed.
    	return m_methodCache.getMethodForClass(classObj, index, invocationData, argClassArray, PPAbstractTracer.kstTracerName);
	}

	/**
	 * Determine if the given method is present in the supplied object.
	 * 
	 * @param object
	 * @param index
	 * @param argClassArray
	 * 
	 * @return True if the method exists, false otherwise.
	 */
	public static boolean isMethodPresent (Object object, int index, Class[] argClassArray)
	{
		// Used to probe for optional methods: a missing method is not logged as an error here,
		// unlike the other helpers.
		return m_methodCache.isMethodPresent(object, index, argClassArray, PPAbstractTracer.kstTracerName);		
	}
	
    /**
     * Returns the parameter at the zero-based index, or null when parameters are unavailable, the
     * index is out of range or the parameter itself is null. Only the null-parameter case is
     * logged at debug level; the other two are errors. For example, with 2 parameters, index 2 is
     * rejected and index 1 is the last valid one.
     */
    public static final Object getParameter(InvocationData invocationData, int iParameterIndex)
    {  
        Object      parameter   = null;                         // the requested parameter

        if (!invocationData.hasInvocationParametersAvailable()) {
            AgentShim.handleError("Error: " + PPAbstractTracer.kstTracerName + 
            					": no parameters available.  Have you used the right tracer?", null);
        } else if (invocationData.getInvocationParameterCount() <= iParameterIndex) {
            // Only the upper bound is checked, so callers must not pass a negative index.
            AgentShim.handleError("Error: " + PPAbstractTracer.kstTracerName + ": there aren't that many parameters", null);
        } else {
            // locate the object for the current parameter
        	parameter = invocationData.getInvocationParameterAsObject(iParameterIndex);
        	// A null argument is a normal runtime value, so it gets a debug message rather than an
        	// error.
        	if (parameter == null) {
            	AgentShim.handleDebug(PPAbstractTracer.kstTracerName + ": param " + iParameterIndex + 
            					" is null", null);        		
        	}
        	else {
        		return parameter;
        	}
        }
        return null;
    }
    
	/**
	 * Get a result object from a method specified by a method index
	 * 
	 * @param object
	 * @param invocationData
	 * @param methodIndex
	 * @return
	 */
	public static Object getObjectResult(Object object, InvocationData invocationData, int methodIndex)
	{
		// A null target is silently treated as "no result" and is never logged.
		if (object == null) {
			return null;
		}

        // Only a public no-argument method can match, because the lookup uses an empty parameter
        // type array.
        Method method = getMethodCached(object, methodIndex, invocationData, kEmptyClassArray);
        if (method == null) {
            AgentShim.handleError("Error: " + kstTracerName + " no " + 
            					m_methodCache.getMethodName(methodIndex) + " method found", null);
            return null;
        }
        Object result;
        try {
            // This catch must stay ahead of the general Exception catch, since
            // InvocationTargetException is itself an Exception.
            result = method.invoke(object, kEmptyObjectArray);
            return result;
        } catch(java.lang.reflect.InvocationTargetException ite) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            // The wrapped target exception is logged, so the stack trace shows the failure inside
            // the called method rather than in reflection.
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ite.getTargetException());
        } catch(Exception ex) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
        	
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ex);
        }
	    // we got here because one of the catch statements caught something
		return null;

	}

	/**
	 * Invokes a method with a object arg, returning void.
	 * 
	 * @param object
	 * @param invocationData
	 * @param methodIndex
	 * @param param1
	 */
 	protected static final void invoke1ArgReturnsVoid( Object object, InvocationData invocationData, int methodIndex,
            Object param1, Class paramClass1)
    {
	  	if (object == null) {
			return;
		}
	  	// The argument types matter only on the first lookup for this index. After that the cached
	  	// Method is reused whatever types are passed.
	  	Class[] argClassArray = {paramClass1};
    	
        Method method = getMethodCached(object, methodIndex, invocationData, argClassArray);
        if (method == null) {
            AgentShim.handleError("Error: " + kstTracerName + " no " + 
            					m_methodCache.getMethodName(methodIndex) + " method found", null);
            return;
        }
        try {
            Object[] argArray = new Object[1];
            argArray[0] = param1;
        	// param1 may be null; reflection then passes null to a reference parameter.
        	method.invoke(object, argArray);
        } catch(java.lang.reflect.InvocationTargetException ite) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ite.getTargetException());
        } catch(Exception ex) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ex);
        }
        
    }

 	/**
	 * Invoke a method with a single object arg, returning object.  If no such method exists or there is a 
	 * problem invoking the method, null is returned.
 	 * 
 	 * @param object
 	 * @param invocationData
 	 * @param methodIndex
 	 * @param param1
 	 * @param paramClass1
 	 * @return
 	 */
 	public static final Object invoke1ArgReturnsObject( Object object, InvocationData invocationData, int methodIndex,
            Object param1, Class paramClass1)
    {
	  	if (object == null) {
			return null;
		}
	  	Class[] argClassArray = new Class[1];
	  	argClassArray[0] = paramClass1;
    	
        Method method = getMethodCached(object, methodIndex, invocationData, argClassArray);
        if (method == null) {
            AgentShim.handleError("Error: " + kstTracerName + " no " + 
							m_methodCache.getMethodName(methodIndex) + " method found", null);
            return null;
        }
        Object result;
        try {
            Object[] argArray = new Object[1];
            argArray[0] = param1;
            result = method.invoke(object, argArray);
            return result;
        } catch(java.lang.reflect.InvocationTargetException ite) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ite.getTargetException());
        } catch(Exception ex) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ex);
        }
        
        // we got here because one of the catch statements caught something
        return null;
    }

 	/**
	 * Executes a method, returning nothing.
 	 * 
 	 * @param object
 	 * @param invocationData
 	 * @param methodIndex
 	 * @param argArray
 	 * @param paramClassArray
 	 */
 	public static final void invokeReturnsVoid( Object object, InvocationData invocationData, int methodIndex,
            Object[] argArray, Class[] paramClassArray)
	{
		if (object == null) {
			return;
		}
    	
        // argArray must match paramClassArray in length and order. A mismatch surfaces as an
        // IllegalArgumentException and is logged by the general catch.
        Method method = getMethodCached(object, methodIndex, invocationData, paramClassArray);
        if (method == null) {
            AgentShim.handleError("Error: " + PPAbstractTracer.kstTracerName + " no " + 
            					m_methodCache.getMethodName(methodIndex) + " method found", null);
            return;
        }
        
        try {
            method.invoke(object, argArray);
        } catch(java.lang.reflect.InvocationTargetException ite) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
        	Throwable reportMe = ite.getTargetException();
        	
        	// A failed static initializer in the called code is reported by its underlying cause
        	// rather than the wrapper error.
        	if (reportMe instanceof java.lang.ExceptionInInitializerError) {
        		reportMe = ((java.lang.ExceptionInInitializerError)reportMe).getException();
        	}
        	
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, reportMe);
        } catch(Exception ex) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ex);
        }
        
    }

 	/**
	 * Executes a method, returning a boolean if it is available, otherwise false;
 	 * 
 	 * @param object
 	 * @param invocationData
 	 * @param methodIndex
 	 * @param argArray
 	 * @param paramClassArray
 	 * @return The boolean object result from the method invocation, or false if no such method exists.
 	 */
 	public static final Boolean invokeReturnsBoolean( Object object, InvocationData invocationData, int methodIndex,
            Object[] argArray, Class[] paramClassArray)
	{
		// A null target reports false and logs nothing.
		if (object == null) {
			return Boolean.FALSE;
		}
    	
        Method method = getMethodCached(object, methodIndex, invocationData, paramClassArray);
        if (method == null) {
            AgentShim.handleError("Error: " + PPAbstractTracer.kstTracerName + " no " + 
            					m_methodCache.getMethodName(methodIndex) + " method found", null);
            return Boolean.FALSE;
        }
        
        try {
        	Object result = method.invoke(object, argArray);
        	
        	Boolean resultBoolean = Boolean.FALSE;
        	
        	try {
        		// A null result casts successfully, so this method can return null as well as TRUE
        		// or FALSE. A result of any other type is logged and reported as FALSE.
        		resultBoolean = (Boolean)result;
        	} catch (ClassCastException cce) {
            	String classMethodName = "Unknown";
            	if (invocationData != null) {
            		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
            		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
            	}
                AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
                		m_methodCache.getMethodName(methodIndex) + ": invalid return value (expected boolean):" + classMethodName, cce);
        	}
        	
        	return resultBoolean;
        } catch(java.lang.reflect.InvocationTargetException ite) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
        	Throwable reportMe = ite.getTargetException();
        	
        	if (reportMe instanceof java.lang.ExceptionInInitializerError) {
        		reportMe = ((java.lang.ExceptionInInitializerError)reportMe).getException();
        	}
        	
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, reportMe);
        } catch(Exception ex) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ex);
        }
        return Boolean.FALSE;        
    }

 	/**
	 * Executes a method, returning the object result from the method invocation.  If the method does
	 * not exist, returns null.
 	 * 
 	 * @param object
 	 * @param invocationData
 	 * @param methodIndex
 	 * @param argArray
 	 * @param paramClassArray
 	 * @return The object result from the method invocation
 	 */
 	public static final Object invokeReturnsObject( Object object, InvocationData invocationData, int methodIndex,
            Object[] argArray, Class[] paramClassArray)
	{
		if (object == null) {
			return null;
		}
    	
        Method method = getMethodCached(object, methodIndex, invocationData, paramClassArray);
        if (method == null) {
            AgentShim.handleError("Error: " + PPAbstractTracer.kstTracerName + " no " + 
					m_methodCache.getMethodName(methodIndex) + " method found", null);
            return null;
        }
        
        try {
        	Object result = method.invoke(object, argArray);
        	
        	return result;
        } catch(java.lang.reflect.InvocationTargetException ite) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
        	Throwable reportMe = ite.getTargetException();
        	
        	if (reportMe instanceof java.lang.ExceptionInInitializerError) {
        		reportMe = ((java.lang.ExceptionInInitializerError)reportMe).getException();
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, reportMe);
        } catch(Exception ex) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
            AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while accessing " + 
            		m_methodCache.getMethodName(methodIndex) + ": " + classMethodName, ex);
        }
        return null;
    }


 	/**
 	 * Return a method object with the given signature.
 	 * 
 	 * @param object Object on which to find a method
 	 * @param index the method index
 	 * @param invocationData
 	 * @param argClassArray
 	 * @param isIgnorable Whether to ignore this error or not.
 	 * @return
 	 */
 	static final Method getMethodSignature(Object object, int index, InvocationData invocationData, 
 								Class[] argClassArray, boolean isIgnorable)
    {
 		
    	if (object == null) {
            AgentShim.handleError("Error: " + PPAbstractTracer.kstTracerName + ": object is null", null);
            return null;
        }

    	// An empty override name counts as no override, and the method is then looked up on the
    	// object's own class.
    	if (m_methodCache.getOverrideClassName(index) != null && m_methodCache.getOverrideClassName(index).length() > 0) {
    		String overrideClassName = m_methodCache.getOverrideClassName(index);
    		// use the class loader of the current object's class loader.
    		java.lang.ClassLoader classLoader = object.getClass().getClassLoader();
			java.lang.Class overriddenClass = null;

    		try {
    			// The override class is loaded and initialized through the target object's own
    			// class loader, so it only has to be visible to the application. When that loader
    			// is null, the bootstrap loader is used.
    			overriddenClass = Class.forName(overrideClassName, true, classLoader);
    		} catch (ClassNotFoundException e) {
    	        AgentShim.handleError(new java.lang.StringBuffer().append("BRT: ").append(PPAbstractTracer.kstTracerName).
    	        		append(": getMethodSignature: Unable find ").append(overrideClassName).toString(), e);
                return null;
    		}
        
    		// The method is resolved on the override class, not on the object's runtime class.
    		return getMethodSignatureForClass(overriddenClass, index, invocationData, argClassArray, isIgnorable);    		
    	}

		return getMethodSignatureForClass(object.getClass(), index, invocationData, argClassArray, isIgnorable);
    }

	/**
	 * Return a method object with the given signature.
	 * 
 	 * @param classObj Class on which to find a method
 	 * @param index the method index
 	 * @param invocationData
 	 * @param argClassArray
 	 * @param isIgnorable Whether to ignore this error or not.
 	 * @return
 	 */
 	static final Method getMethodSignatureForClass(Class classObj, int index, 
			InvocationData invocationData, 
			Class[] argClassArray, boolean isIgnorable)
	{
		if (classObj == null) {
			AgentShim.handleError("Error: " + PPAbstractTracer.kstTracerName + ": classObj is null", null);
			return null;
		}

		// The index selects the method name from the cache's name table, so it must lie within
		// that table.
		String methodName = m_methodCache.getMethodName(index);
		
		Method method = null;
	    try {
	        // Only public methods, including inherited ones, are found. A missing method raises
	        // NoSuchMethodException, which is handled below.
	        method = classObj.getMethod(methodName, argClassArray);
	    } catch (Exception ex) {
        	String classMethodName = "Unknown";
        	if (invocationData != null) {
        		ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
        		classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName(); 
        	}
        	// isIgnorable suppresses only the log message; null is still returned.
        	if (!isIgnorable) {
		        AgentShim.handleError("Error: " + kstTracerName + " a problem occurred while getting signature of method: " + 
		        					  methodName + " at probe point: " + classMethodName, ex);
        	}
	        return null;
	    }
	    if (method == null) {
	    	if (!isIgnorable) {
	    		AgentShim.handleError("Error: " + kstTracerName + " no " + methodName + " method found", null);
	    	}
	        return null;
		}
	    return method;
	}
}
