/*
 * Caches reflective Method lookups per method index and per runtime class, falling back to
 * PPAbstractTracer's resolution on a miss. Each index gets its own WeakHashMap from Class to a
 * SoftReference of the Method, created lazily, so an entry can disappear when its class becomes
 * unreachable or memory runs short, and the next call resolves it again. A failed lookup stores a
 * reference to null, which reads back as a miss, so a method that does not exist is looked up
 * again on every call. All three lookup methods share the same maps.
 */
package com.dorratra.powerpack.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class MultiMethodCache extends AbstractMethodCache
{
    /**
     * One slot per method index; an index at or beyond the constructor's size throws
     * ArrayIndexOutOfBoundsException.
     */
    private WeakHashMap[] m_methodCache = null;

    /**
     * size should cover every index used, and the name arrays are kept as the same array objects,
     * so a caller that later changes them changes what is looked up.
     */
    public MultiMethodCache( int size, String[] methodNames, String[] overrideClassNames )
    {
        m_methodCache = new WeakHashMap[size];
        m_methodNames = methodNames;
        m_overrideClassNames = overrideClassNames;
    }

    /**
     * Both helpers lock this cache so that lazy map creation and WeakHashMap access, which is not
     * synchronized by itself, cannot interleave between threads.
     */
    private synchronized Method cacheGet( int index, Class objClass )
    {
        if ( m_methodCache[index] == null ) {
            m_methodCache[index] = new WeakHashMap();
        }

        SoftReference ref = (SoftReference) m_methodCache[index].get(objClass);
        return ( ref == null ) ? null : (Method) ref.get();
    }

    private synchronized void cachePut( int index, Class objClass, Method method )
    {
        if ( m_methodCache[index] == null ) {
            m_methodCache[index] = new WeakHashMap();
        }

        m_methodCache[index].put( objClass, new SoftReference( method ) );
    }

    Method getMethod( Object object, int methodIndex, InvocationData invocationData, Class[] argClassArray, String tracerName )
    {
        if ( object == null ) {
            AgentShim.handleError( "Error: " + tracerName + ": object is null", null );
            return null;
        }

        Class objClass = object.getClass();
        // The reflective lookup runs outside the lock, so two threads missing at once may both
        // resolve the method and the later put simply overwrites the earlier equivalent entry.
        Method method = cacheGet( methodIndex, objClass );
        if ( method == null ) {
            method = PPAbstractTracer.getMethodSignature( object, methodIndex, invocationData, argClassArray, false );
            cachePut( methodIndex, objClass, method );
        }

        return method;
    }

    Method getMethodForClass( Class objClass, int methodIndex, InvocationData invocationData, Class[] argClassArray, String tracerName )
    {
        if ( objClass == null ) {
            AgentShim.handleError( "Error: " + tracerName + ": classObj is null", null );
            return null;
        }

        Method method = cacheGet( methodIndex, objClass );
        if ( method == null ) {
            method = PPAbstractTracer.getMethodSignatureForClass( objClass, methodIndex, invocationData, argClassArray, false );
            cachePut( methodIndex, objClass, method );
        }

        return method;
    }

    boolean isMethodPresent( Object obj, int methodIndex, Class[] argClassArray, String tracerName )
    {
        if ( obj == null ) {
            AgentShim.handleError( "Error: " + tracerName + ": object is null", null );
            return false;
        }

        Class objClass = obj.getClass();
        Method method = cacheGet( methodIndex, objClass );
        if ( method == null ) {
            // Passes silent as true and no invocation data, so an absent method just yields false
            // without an error report.
            method = PPAbstractTracer.getMethodSignature( obj, methodIndex, null, argClassArray, true );
            cachePut( methodIndex, objClass, method );
        }

        return ( method != null );
    }
}
