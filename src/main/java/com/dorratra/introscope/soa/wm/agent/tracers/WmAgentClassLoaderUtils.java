/*
 * Loads a class by name and tries three class loaders in turn: the current thread's context
 * loader, the loader of the traced object in the InvocationData, and then the loader of this class
 * through the one-argument Class.forName. The first loader that succeeds wins, the class is
 * initialised, and null is returned when all three fail.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.trace.InvocationData;

@SuppressWarnings("all")
public final class WmAgentClassLoaderUtils
{
	private WmAgentClassLoaderUtils()
	{
		
	}
    public static Class getClassIntance( String className, InvocationData data )
    {

        Class  clsIData = null;

        try
        {
            clsIData = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch( Exception ex)
        {

            try
            {
                clsIData = Class.forName(className, true, data.getInvocationObject().getClass().getClassLoader());
            }
            catch( Exception ex1)
            {
                try
                {
                    clsIData = Class.forName(className);
                }
                catch( Exception ex2)
                {
                    //Not obtained.
                }
            }



        }
        return clsIData;


    }

}
