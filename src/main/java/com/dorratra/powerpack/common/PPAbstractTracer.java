/*
 * Base for tracers that call methods on traced objects by reflection through one static
 * AbstractMethodCache shared by every subclass. Callers name a method by index; getObjectResult
 * resolves it through the cache, which on a miss calls getMethodSignature, which picks an override
 * class if one is configured and then calls getMethodSignatureForClass to do the actual getMethod
 * lookup. m_methodCache must be assigned before any of these static helpers run, otherwise they
 * throw NullPointerException. Failures are reported through AgentShim and turned into a null or
 * false result instead of being thrown.
 */
package com.dorratra.powerpack.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class PPAbstractTracer extends ASingleInstanceTracerFactory
{
    /**
     * Shared zero-length arrays for looking up and invoking methods that take no arguments.
     */
    public static final Class[] kEmptyClassArray = new Class[0];
    public static final Object[] kEmptyObjectArray = new Object[0];

    protected static final String kstClassName_HttpServletRequest           = "javax.servlet.http.HttpServletRequest";
    protected static final String kstClassName_HttpServletResponse          = "javax.servlet.http.HttpServletResponse";
    protected static final String kstClassName_HttpServletResponseWrapper   = "javax.servlet.http.HttpServletResponseWrapper";

    /**
     * Every static helper reports under this name, whatever a subclass's getTracerName returns.
     */
    public static final String kstTracerName = "PPAbstractTracer";
    public static final char kchMetricComponentSeparator = '|';

    /**
     * Static, so a single cache serves all subclasses loaded by the same class loader, and a
     * subclass that assigns it replaces it for the others too.
     */
    protected static AbstractMethodCache m_methodCache = null;

    public PPAbstractTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject ) throws AgentNotAvailableException
    {
        super( agent, parameters, probe, sampleTracedObject );
    }

    public abstract String getTracerName();

    protected static Method getMethodCached( Object object, int methodIndex, InvocationData invocationData, Class[] argClassArray )
    {
        return m_methodCache.getMethod( object, methodIndex, invocationData, argClassArray, kstTracerName );
    }

    protected static Method getMethodCachedForClass( Class classObj, int methodIndex, InvocationData invocationData, Class[] argClassArray )
    {
        return m_methodCache.getMethodForClass( classObj, methodIndex, invocationData, argClassArray, kstTracerName );
    }

    public static boolean isMethodPresent( Object obj, int methodIndex, Class[] argClassArray )
    {
        return m_methodCache.isMethodPresent( obj, methodIndex, argClassArray, kstTracerName );
    }

    /**
     * Extracts the parameter at the specified index from a tracer's input parameters.
     * @param data the tracer's invocation data
     * @param paramPos the index of the parameter to extract
     * @return if something went wrong, null; else the parameter at that position
     */
    public static final Object getParameter( InvocationData data, int paramPos )
    {
        // paramPos counts from zero, so with 2 parameters an index of 2 fails here and returns
        // null; data must not be null.
        if ( data.getInvocationParameterCount() <= paramPos ) {
            AgentShim.handleError( "Error: " + kstTracerName + ": there aren't that many parameters", null );
            return null;
        }

        Object result = data.getInvocationParameterAsObject( paramPos );

        // if link is broken, don't do anything
        if ( result == null ) {
            AgentShim.handleDebug( kstTracerName + ": param " + paramPos + " is null", null );
            return null; // do nothing
        }

        return result;
    }

    /**
     * Works only for no-argument methods, since lookup and invoke both use the empty arrays. A
     * null result can mean a null source, an unresolved method, a failed invoke or a method that
     * really returned null.
     */
    public static Object getObjectResult( Object source, InvocationData data, int methodIndex )
    {
        if( source==null)
            return null;
        Method targetMethod = getMethodCached( source, methodIndex, data, kEmptyClassArray );
        if ( targetMethod == null ) {
            AgentShim.handleError( "Error: " + kstTracerName + " no " + m_methodCache.getMethodName( methodIndex ) + " method found", null );
            return null;
        }

        try {
            // invoke the method
            Object result = targetMethod.invoke( source, kEmptyObjectArray );
            return result;
        } catch ( InvocationTargetException ite ) {
            String classMethodName = "Unknown";
            // The probe's class and method name go into the message when invocation data is
            // available; otherwise the text reads "Unknown".
            if ( data != null ) {
                ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
                classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
            }
            AgentShim.handleError( "Error: " + kstTracerName + " a problem occurred while accessing " + m_methodCache.getMethodName( methodIndex ) + ": " + classMethodName, ite.getTargetException() );
        } catch ( Exception e ) {
            String classMethodName = "Unknown";
            if ( data != null ) {
                ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
                classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
            }
            AgentShim.handleError( "Error: " + kstTracerName + " a problem occurred while accessing " + m_methodCache.getMethodName( methodIndex ) + ": " + classMethodName, e );
        }
        return null;
    }

    /**
     * Chooses the class to search: the configured override class for this index when its name is
     * non-empty, else the object's runtime class.
     */
    static final Method getMethodSignature( Object object, int methodIndex, InvocationData data, Class[] argClassArray, boolean silent )
    {
        if ( object == null ) {
            AgentShim.handleError( "Error: " + PPAbstractTracer.kstTracerName + ": object is null", null );
            return null;
        }

        /* Handle the override case */
        if ( (m_methodCache.getOverrideClassName( methodIndex ) != null) && m_methodCache.getOverrideClassName( methodIndex ).length() > 0 ) {
            // if override was set, modify the type of the object parameter to the specified class
            ClassLoader classLoader = object.getClass().getClassLoader();
            Class overriddenClass = null;
            try {
                overriddenClass = Class.forName( m_methodCache.getOverrideClassName( methodIndex ), true, classLoader );
            } catch ( ClassNotFoundException e ) {
                AgentShim.handleError( "BRT: " + PPAbstractTracer.kstTracerName + ": getMethodSignature: Unable find " + m_methodCache.getOverrideClassName( methodIndex ), e );
                return null;
            }
            // The method is then searched on the override class instead of the runtime class,
            // although it is later invoked on the object itself.
            return getMethodSignatureForClass( overriddenClass, methodIndex, data, argClassArray, silent );
        }

        return getMethodSignatureForClass( object.getClass(), methodIndex, data, argClassArray, silent );
    }

    /**
     * Class.getMethod finds only public methods, inherited ones included, whose parameter types
     * exactly match argClassArray; NoSuchMethodException, a SecurityException and the like all end
     * in the catch below and give null.
     */
    static final Method getMethodSignatureForClass( Class classObj, int methodIndex, InvocationData data, Class[] argClassArray, boolean silent )
    {
        if ( classObj == null ) {
            AgentShim.handleError( "Error: " + PPAbstractTracer.kstTracerName + ": classObj is null", null );
            return null;
        }

        String methodName = m_methodCache.getMethodName( methodIndex );
        Method method = null;
        try {
            // get the method using signature
            method = classObj.getMethod( methodName, argClassArray );
        } catch ( Exception e ) {
            String classMethodName = "Unknown";
            if ( data != null ) {
                ProbeIdentification pid = data.getProbeInformation().getProbeIdentification();
                classMethodName = pid.getProbeClassName() + " " + pid.getProbeMethodName();
            }

            // silent suppresses the log, which isMethodPresent relies on because an absent method
            // is an expected answer there.
            if ( !silent )
               AgentShim.handleError( "Error: " + PPAbstractTracer.kstTracerName + " a problem occurred while getting signature of method: " + methodName + " at probe point: " + classMethodName, e );
            return null;
        }

        if ( method == null ) {
            if ( !silent )
                AgentShim.handleError( "Error: " + PPAbstractTracer.kstTracerName + " no " + methodName + " method found", null );
            return null;
        }

        return method;
    }
}
