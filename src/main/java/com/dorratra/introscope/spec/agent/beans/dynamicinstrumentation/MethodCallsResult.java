/*
 * Adds to a result the called methods, gathered in a list that callers fill through
 * getMethodCalls, plus the class name asked for and the name of the class that actually implements
 * the method.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The methods a method calls, as ClassMethodPairs.
 */
public class MethodCallsResult extends DynamicInstrumentationResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returned directly, not copied.
	 */
	private final Collection fMethodCalls = new ArrayList();
	private String fActualClassImplementingMethod;
	private String fRequestedClassName;

	public MethodCallsResult()
	{
	}

	public MethodCallsResult(int status)
	{
		super(status);
	}

	public Collection getMethodCalls()
	{
		return fMethodCalls;
	}

	public void setActualClassImplementingMethod(String className)
	{
		fActualClassImplementingMethod = className;
	}

	public void setRequestedClassName(String className)
	{
		fRequestedClassName = className;
	}
}
