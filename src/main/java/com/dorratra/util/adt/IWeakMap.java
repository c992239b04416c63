package com.dorratra.util.adt;

/**
 * A concurrent map with weakly held keys. Handed out by IConcurrentMapFactory.
 */
public interface IWeakMap
{
}
