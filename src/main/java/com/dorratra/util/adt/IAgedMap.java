package com.dorratra.util.adt;

/**
 * A concurrent map whose entries are dropped when they have not been touched for a while.
 * Handed out by IConcurrentMapFactory.
 */
public interface IAgedMap
{
}
