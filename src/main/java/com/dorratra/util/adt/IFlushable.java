/*
 * Single-method contract; IFlushable_flush empties the cache that implements it.
 */
package com.dorratra.util.adt;

/**
 * A cache that can be emptied on demand.
 */
public interface IFlushable
{
	public void IFlushable_flush();
}
