/*
 * Declares the lookups a method cache offers. Names and override class names are kept by index in
 * protected arrays a subclass supplies. Abstract methods resolve an index to a reflected Method
 * for an object or a class, or test whether that method is present.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

/**
 * Maps a method index to a method name and an optional override class name. Subclasses fill both
 * arrays, which are read with the same index, so every index used must be valid in each.
 */
abstract public class AbstractMethodCache
{
    protected String[] m_methodNames = null;
    protected String[] m_overrideClassNames = null;

    String getMethodName( int methodIndex )
    {
        // No bound check is made, so an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return m_methodNames[methodIndex];
    }

    String getOverrideClassName( int methodIndex )
    {
        return m_overrideClassNames[methodIndex];
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();
        // The names "get" and "set" give "[MethodCache [get set ]]", with a trailing space.
        result.append( "[MethodCache [" );

        // Throws NullPointerException if m_methodNames was never assigned.
        for ( int i = 0; i < m_methodNames.length; i++ ) {
            result.append( m_methodNames[i] );
            result.append( ' ' );
        }
        result.append( "]]" );

        return result.toString();
    }

    /**
     * Implementations return null when the object or class is null or no method is found.
     */
    abstract Method getMethod( Object object, int methodIndex, InvocationData invocationData, Class[] argClassArray, String tracerName );
    abstract Method getMethodForClass( Class classObj, int methodIndex, InvocationData invocationData, Class[] argClassArray, String tracerName );
    abstract boolean isMethodPresent( Object object, int methodIndex, Class[] argClassArray, String tracerName );
}
