/*
 * Computes isContainer once, when the class loads, by probing the system class loader for the
 * engine class.
 */
package com.dorratra.soaextension.tibcobw;

/**
 * Tells whether the engine runs inside a container, where its classes come from a loader other
 * than the system one and so may differ between calls: class lookups are then not cached.
 */
public class BWObfuscationHelper
{
  private static final String kEngineClass = "com.tibco.pe.core.Engine";

  public static final boolean isContainer = !isEngineOnSystemLoader();

  private static boolean isEngineOnSystemLoader()
  {
    try
    {
      // The lookup passes false, so the engine class is not initialized and none of its static
      // code runs. Any Throwable, including a linkage error, counts as not found.
      Class.forName(kEngineClass, false, ClassLoader.getSystemClassLoader());
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }
}
