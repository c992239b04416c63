/*
 * Extends the method tracer with typed setters, so that instrumented code can hand over each
 * argument, the return value or the thrown exception of the call it wraps.
 */
package com.dorratra.introscope.agent.trace;

/**
 * A method tracer that is also given the call's parameters before it starts, and its return value
 * or thrown exception before it finishes.
 */
public interface IParameterizedMethodTracer extends IMethodTracer
{
	/**
	 * There is one overload per primitive type plus one for Object, so the caller can pass each
	 * value with its own static type and no boxing at the call site; index is the parameter's
	 * position.
	 */
	public void IParameterizedMethodTracer_setParameter(int index, boolean value);
	public void IParameterizedMethodTracer_setParameter(int index, byte value);
	public void IParameterizedMethodTracer_setParameter(int index, char value);
	public void IParameterizedMethodTracer_setParameter(int index, short value);
	public void IParameterizedMethodTracer_setParameter(int index, int value);
	public void IParameterizedMethodTracer_setParameter(int index, long value);
	public void IParameterizedMethodTracer_setParameter(int index, float value);
	public void IParameterizedMethodTracer_setParameter(int index, double value);
	public void IParameterizedMethodTracer_setParameter(int index, Object value);

	public void IParameterizedMethodTracer_setReturnValue(boolean value);
	public void IParameterizedMethodTracer_setReturnValue(byte value);
	public void IParameterizedMethodTracer_setReturnValue(char value);
	public void IParameterizedMethodTracer_setReturnValue(short value);
	public void IParameterizedMethodTracer_setReturnValue(int value);
	public void IParameterizedMethodTracer_setReturnValue(long value);
	public void IParameterizedMethodTracer_setReturnValue(float value);
	public void IParameterizedMethodTracer_setReturnValue(double value);
	public void IParameterizedMethodTracer_setReturnValue(Object value);

	/**
	 * Takes an Object rather than a Throwable, whereas InvocationData keeps the thrown exception
	 * as a Throwable.
	 */
	public void IParameterizedMethodTracer_setThrownException(Object thrown);
}
