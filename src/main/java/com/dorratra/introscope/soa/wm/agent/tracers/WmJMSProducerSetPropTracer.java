/*
 * Runs before the traced method and writes the current outgoing correlation ID into the message
 * passed as the third argument, as a "CorID" string property.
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

public class WmJMSProducerSetPropTracer extends ASingleInstanceTracerFactory
{
   /********************************************************************
   * Constructor and Fields
   *********************************************************************/

   public WmJMSProducerSetPropTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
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
   * Sets the outgoing correlation ID as the "CorID" string property of the JMS message.
   */

   public void ITracer_startTrace (int tracerIndex, InvocationData data )
   {
        try
        {
            String corId = null;
            // Index 2 is the third argument of the traced method; it is expected to expose
            // setStringProperty(String, String).
            Object objMessage = data.getInvocationParameterAsObject(2);
            // Takes the correlation ID current on this thread and formats it for a header before
            // the message is sent.
            corId = (new CorrelationId()).getCurrentOutgoingCorrelationIdStrippedForHeader();
            WMUtils.getLogger().debug("WmJMSProducerSetPropTracer.corId" + corId );
            // The method is looked up on the argument's runtime class, so any message type with a
            // public setStringProperty(String, String) works; a null argument or a missing method
            // throws into the catch block.
            objMessage.getClass().getMethod("setStringProperty", new Class[]{String.class, String.class} ).
                    invoke(objMessage, new Object[]{"CorID",corId} );

        }
        catch( Exception ex)
        {
            // Only the message goes to the error log; the full exception is logged at debug level.
            WMUtils.getLogger().error( ex.getMessage() ) ;
            WMUtils.getLogger().debug( ex ) ;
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
