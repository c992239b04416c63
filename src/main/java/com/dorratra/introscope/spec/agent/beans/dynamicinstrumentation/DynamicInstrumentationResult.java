/*
 * Carries the outcome of a dynamic instrumentation request as a status code, an optional exception
 * and cause text, plus a callback, a last-result mark and optional tracer and code lists. The
 * setters for exception and cause return this so they can be chained. Subclasses add their
 * payload, and importAll copies one result's fields into another.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import com.dorratra.isengard.messageprimitives.callback.Callback;

/**
 * The outcome of a dynamic instrumentation request, sent back to the Enterprise Manager: a status
 * code (0 for success), a verbose cause and, when it failed, the exception.
 */
public class DynamicInstrumentationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A class and a method of it, as listed to the Enterprise Manager.
	 */
	public interface ClassMethodPair
	{
		public String getClassName();

		public String getMethodSignature();
	}

	/**
	 * Orders pairs by class name, then by method signature, and treats any ClassMethodPair with
	 * the same two strings as equal; hashCode mixes the same two strings, so equal pairs hash
	 * alike. A null name makes compareTo throw.
	 */
	public static class SimpleClassMethodPair implements ClassMethodPair, Comparable, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String fClassName;
		private final String fMethodSignature;

		public SimpleClassMethodPair(String className, String methodSignature)
		{
			fClassName = className;
			fMethodSignature = methodSignature;
		}

		public String getClassName()
		{
			return fClassName;
		}

		public String getMethodSignature()
		{
			return fMethodSignature;
		}

		public int compareTo(Object o)
		{
			ClassMethodPair other = (ClassMethodPair) o;
			int result = fClassName.compareTo(other.getClassName());
			return result != 0 ? result : fMethodSignature.compareTo(other.getMethodSignature());
		}

		public boolean equals(Object o)
		{
			return o instanceof ClassMethodPair && compareTo(o) == 0;
		}

		public int hashCode()
		{
			return fClassName.hashCode() * 31 + fMethodSignature.hashCode();
		}
	}

	/**
	 * Zero means success; any other value makes isError true.
	 */
	private int fStatus;
	private Throwable fException;
	private String fVerboseCause;
	/**
	 * Transient, so it is not serialized: a result read from a stream has no callback.
	 */
	private transient Callback fCallback;
	/**
	 * A Boolean rather than a boolean, so that "never set" (null) can be told apart; isLastResult
	 * reads null as true.
	 */
	private Boolean fLastResult;
	private List fAvailableTracers;
	private Collection fCodeCollection;

	public DynamicInstrumentationResult()
	{
	}

	public DynamicInstrumentationResult(int status)
	{
		fStatus = status;
	}

	public int getStatus()
	{
		return fStatus;
	}

	public void setStatus(int status)
	{
		fStatus = status;
	}

	public DynamicInstrumentationResult setException(Throwable exception)
	{
		fException = exception;
		return this;
	}

	public Throwable getException()
	{
		return fException;
	}

	public DynamicInstrumentationResult setVerboseCause(String verboseCause)
	{
		fVerboseCause = verboseCause;
		return this;
	}

	public String getVerboseCause()
	{
		return fVerboseCause;
	}

	/**
	 * A non-zero status or an exception is an error.
	 */
	public boolean isError()
	{
		return fStatus != 0 || fException != null;
	}

	/**
	 * The handle the Enterprise Manager closes to roll back a temporary change.
	 */
	public void setCallback(Callback callback)
	{
		fCallback = callback;
	}

	public void setLastResult(Boolean lastResult)
	{
		fLastResult = lastResult;
	}

	/**
	 * A result is the last of its request unless marked otherwise.
	 */
	public boolean isLastResult()
	{
		return fLastResult == null || fLastResult.booleanValue();
	}

	public void setAvailableTracers(List tracers)
	{
		fAvailableTracers = tracers;
	}

	public void setCodeCollection(Collection codeCollection)
	{
		fCodeCollection = codeCollection;
	}

	/**
	 * Takes over status, exception, cause, callback and last-result mark of another result.
	 */
	public void importAll(DynamicInstrumentationResult other)
	{
		// All seven fields are taken over, the tracer list and code collection included, and those
		// lists are shared with the other result rather than copied.
		fStatus = other.fStatus;
		fException = other.fException;
		fVerboseCause = other.fVerboseCause;
		fCallback = other.fCallback;
		fLastResult = other.fLastResult;
		fAvailableTracers = other.fAvailableTracers;
		fCodeCollection = other.fCodeCollection;
	}
}
