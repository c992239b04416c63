package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

/**
 * Fixed-size cache of reflected methods, keyed by index alone. The first object or class looked up
 * for an index decides which Method is stored for every later caller. A failed lookup stores null,
 * so the next call searches and logs again.
 */
public class SimpleMethodCache extends AbstractMethodCache
{
    /** An array of java.lang.reflect.Method objects, used to look up java.lang.reflect.Method objects for a given method index. */
	private java.lang.reflect.Method 	[]m_methodCache = null;

	/**
	 * Create a new method cache.
	 * 
	 * @param bufferSize
	 * @param methodNames
	 * @param overrideClassNames
	 */
	public SimpleMethodCache(int bufferSize, String[] methodNames, String[] overrideClassNames)
	{
		// bufferSize must exceed every index used. A larger index throws
		// ArrayIndexOutOfBoundsException instead of being reported.
		m_methodCache = new java.lang.reflect.Method[bufferSize];
		m_methodNames = methodNames;
		m_overrideClassNames = overrideClassNames;
	}	
	
	/**
 	 * Return the method object for a method at the supplied index, and the supplied object.
 	 * 
 	 * @param object Object on which to find a method
 	 * @param index the method index
 	 * @param invocationData
 	 * @param argClassArray
 	 * @param tracerName the tracer's name, default is "PPAbstractTracer".  Used to print tracer name when printing error messages.
 	 * @return a java.lang.reflect.Method object with the given signature, cached by index.
 	 */
 	Method getMethod(Object object, int index, InvocationData invocationData, Class[] argClassArray, 
 								String tracerName)
    {
    	java.lang.reflect.Method method;
        if (object == null) {
            AgentShim.handleError("Error: " + tracerName + ": object is null", null);
            return null;
        }
        method = m_methodCache[index];
        if (method == null) {
        	// Errors are logged on this path, because isIgnorable is false.
        	method = PPAbstractTracer.getMethodSignature(object, index, invocationData, argClassArray, false);				 
           	m_methodCache[index] = method;        	
        }        
        return method;
    }
    
	/**
	 * Return the method object for a method at the supplied index and the supplied class..
	 * 
	 * @param classObj
	 * @param index
	 * @param invocationData
	 * @param argClassArray
	 * @param tracerName the tracer's name, default is "PPAbstractTracer".  Used to print tracer name when printing error messages.
	 * @return a java.lang.reflect.Method object with the given signature, cached by index.
	 */
	Method getMethodForClass (Class classObj, int index, InvocationData invocationData, Class[] argClassArray, 
			String tracerName)
    {
    	java.lang.reflect.Method method;
        if (classObj == null) {
            AgentShim.handleError("Error: " + tracerName + ": classObj is null", null);
        	return null;
        }
        method = m_methodCache[index];
        if (method == null) {
        	// This shares the same slots as getMethod, so a class lookup and an object lookup for
        	// the same index return the same cached Method.
        	method = PPAbstractTracer.getMethodSignatureForClass(classObj, index, invocationData, argClassArray, false);
           	m_methodCache[index] = method;        	
        }
        return method;

    }



    /** 
     * Determine if the method at the specified index is present in the supplied object.
     * 
     * @param obj
     * @param index
     * @param argClassArray
     * @param tracerName the tracer's name, default is "PPAbstractTracer".  Used to print tracer name when printing error messages.
     * @return True if the method exists, false otherwise. 
     */
    boolean isMethodPresent (Object obj, int index, Class[] argClassArray, 
    						String tracerName)
    {
    	java.lang.reflect.Method method;

    	if (obj == null) {
            AgentShim.handleError("Error: " + tracerName + ": object is null", null);
        	return false;
        }
        method = m_methodCache[index];
        if (method == null) {
        	// Passing true keeps a missing optional method out of the error log. There is no
        	// invocationData, so any message would name the probe point as "Unknown".
        	method =  (java.lang.reflect.Method)PPAbstractTracer.getMethodSignature(obj, index, null, argClassArray, true);
           	m_methodCache[index] = method;        	
        }
        // A method found here is cached, so a later getMethod for this index skips the reflective
        // search.
        return method != null;
    }
    
}
