/*
 * Runs before the traced method and puts the outgoing correlation ID under the "CorID" key of the
 * values object passed as the third argument, so the invoked service receives it with its input.
 * The ID comes from getOutgoingCorrelationIdStrippedForHeader, not from the getCurrent variant
 * used by the other tracers in this package.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class WmServerSessionInvokeServiceTracer extends ASingleInstanceTracerFactory
{   
   public WmServerSessionInvokeServiceTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
   {
   super(agent, parameters, probe, sampleTracedObject);
   }


   /**
   * Nothing is done on exit from the traced method.
   */

   public void ITracer_finishTrace (int tracerIndex, InvocationData data )
   {
   }


   /**
   * Puts the outgoing correlation ID under "CorID" into the service input values.
   */

   public void ITracer_startTrace (int tracerIndex, InvocationData data )
   
   {
	    try
	    {
	    	Object objValues = data.getInvocationParameterAsObject( 2 ) ;
	    	// A null third argument skips the insertion silently.
	    	if( objValues != null )
	    	{
	    		String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
	    		WMUtils.getLogger().debug( "WmServerSessionInvokeServiceTracer.cacheCorrelationId:" + cacheCorrelationId ) ;
	    		// Requires a public put method with exactly (String, Object) parameters on the
	    		// argument's runtime class; otherwise it throws NoSuchMethodException, which is
	    		// printed below.
	    		Method methDataValues = objValues.getClass().getMethod( "put" , new Class[]{String.class, Object.class} ) ;
	    		methDataValues.invoke(objValues, new Object[]{"CorID", cacheCorrelationId} ) ;
	    	}
	    }
	    catch( Exception ex)
	    {
	    	ex.printStackTrace() ;
	    }
   }


   /******************************************************************** 
   * Factory Implementations
   *********************************************************************/
   public ReentrancyLevel ITracerFactory_getReentrancyLevel ()
   {
   // Reports kNone as the reentrancy level.
   return ReentrancyLevel.kNone;
   }


   /**
    * Always reports the tracer as active.
    */
   public boolean ITracerFactory_isShutoff ()
   {
   return false;
   }
}
