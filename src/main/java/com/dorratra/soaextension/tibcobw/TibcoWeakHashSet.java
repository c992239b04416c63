/*
 * Keeps objects with their names in a synchronized WeakHashMap, so an entry disappears once its
 * object is collected. addAll copies the entries still live at that moment into the caller's map.
 */
package com.dorratra.soaextension.tibcobw;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host objects, each with its name, held weakly so that a watched object can still be collected.
 */
public class TibcoWeakHashSet
{
  private final Map<Object, String> fEntries = new WeakHashMap<Object, String>();

  public synchronized void add(Object object, String name)
  {
    fEntries.put(object, name);
  }

  /**
   * Puts every live object with its name into the given map and returns it.
   */
  public synchronized HashMap addAll(HashMap map)
  {
    map.putAll(fEntries);
    return map;
  }
}
