/*
 * Keeps IAmmunition values by key in a non-synchronized LRU cache limited to the size given at
 * construction; flushing empties it.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.adt.IFlushable;
import com.dorratra.util.adt.NonSyncLRUCache;

public class AmmunitionCache implements IFlushable
{
  public AmmunitionCache(ICompilerLog inLog, int inSize)
  {
    fLog = inLog;
    fCache = new NonSyncLRUCache(inSize);
  }
  
  
  public void IFlushable_flush()
  {
    fCache.clear();
  }
  
  
  public void putAmmunition(Object inKey, IAmmunition value)
  {
    fCache.put(inKey, value);
  }
  
  
  /**
   * The cast holds because values only enter the private cache through putAmmunition.
   */
  public IAmmunition getAmmunition(Object inKey)
  {
    return (IAmmunition)fCache.get(inKey);
  }
  
  
  private final NonSyncLRUCache fCache;
  private final ICompilerLog fLog;
}
