package com.dorratra.diagnos.cmp.batch;

/**
 * A value kept in an AmmunitionCache.
 */
public interface IAmmunition
{
}
