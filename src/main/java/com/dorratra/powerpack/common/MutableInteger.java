/*
 * Not synchronized, so one instance should be changed by one thread at a time. inc and dec wrap
 * around at the int limits.
 */
package com.dorratra.powerpack.common;

/**
 * An int that can be changed in place, e.g. a per-thread nesting depth kept in a map.
 */
public final class MutableInteger
{
    private int fValue;

    public MutableInteger(int value)
    {
        fValue = value;
    }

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
