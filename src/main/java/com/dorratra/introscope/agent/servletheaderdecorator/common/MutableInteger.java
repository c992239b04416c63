/*
 * Holds an int that starts at 0, with no overflow check and no synchronization, so it must stay
 * with one thread.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

/**
 * An int that can be changed in place, e.g. a per-thread nesting count.
 */
public final class MutableInteger
{
	private int fValue;

	public void inc()
	{
		fValue++;
	}

	public void dec()
	{
		fValue--;
	}

	public int getValue()
	{
		return fValue;
	}
}
