/*
 * Carries an "outbound" flag from the start of a traced call to its end and, when the flag is set,
 * adds a correlation header to the SOAP message that the call returns. ITracer_startTrace reads
 * the flag from the pipeline object passed as the first argument, stores it in the shared
 * InvocationData and deletes it from the pipeline. ITracer_finishTrace later reads it back from
 * that same InvocationData, so startTrace must run first on the same invocation. The com.wm and
 * SOAP classes are used only through reflection, and exceptions are caught and logged rather than
 * passed to the traced code.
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

/**
 * Suppresses the warnings caused by raw Class types and reflective calls throughout the class.
 */
@SuppressWarnings("all")
public class SoapRequestDataOutboundTracer extends ASingleInstanceTracerFactory
{   
	/**
	 * Used both as the header element's name and as the namespace prefix declared on that element.
	 */
	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
	private static final String kCOR_HEADER_NS = "http://www.vendor.example/";
	
   public SoapRequestDataOutboundTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
   {
   super(agent, parameters, probe, sampleTracedObject);
   }


   /**
   * Adds the correlation ID SOAP header to the returned SOAP message when the
   * outbound flag was recorded in startTrace.
   */
   
   public void ITracer_finishTrace (int tracerIndex, InvocationData data ) 
   {
	   try 
	   {
		   /*
		    * The webMethods classes are reached through reflection.
		    */
		   
		    WMUtils.getLogger().debug( "START:SoapRequestDataOutboundTracer.ITracer_finishTrace()" ) ;
		    data.getInvocationParameterAsObject(0); 
		    WmAgentClassLoaderUtils.getClassIntance("com.wm.data.IData" ,data);
		    WmAgentClassLoaderUtils.getClassIntance("com.wm.data.ValuesEmulator" ,data);
		    //Getting the value of outbound flag option.
		    Object objValue = data.get("outbound") ;
		    WMUtils.getLogger().debug( "SoapRequestDataOutboundTracer.ITracer_finishTrace() objValue" +objValue ) ;
		    // The comparison is exact and case-sensitive: "Y" enables the header, but "y", "yes"
		    // or a missing key skip it.
		    if( objValue!=null && objValue.toString().equals("Y") )
		    {
		    	//Only insert the correlation ID header when enabled.
			   if( !WMUtils.correlationSOAPInsertionEnabled() )
				   return ;
			   
			   //Start Adding the soap header to the outbound request.
			   Object objSoapMessage =  data.getInvocationReturnValueAsObject() ;
			   // Assumes the return value is a SOAP message; a null return value or a missing
			   // getSOAPHeader method throws here and ends up in the catch block, leaving the
			   // message unchanged.
			   Object objSoapHeader = objSoapMessage.getClass().getMethod(  "getSOAPHeader" , new Class[]{} ).invoke(objSoapMessage, new Object[]{} ) ;
			  
			   
			   // Loaded without initialisation only to serve as the parameter type when looking up
			   // the header and attribute methods by signature.
			   Class clsJavaXMLName = Class.forName( "javax.xml.soap.Name" ,
					   false, Thread.currentThread().getContextClassLoader());
			   
			   Class clsName = Class.forName(  "com.wm.app.b2b.server.saaj.Name", 
		     		  false, Thread.currentThread().getContextClassLoader() ) ;
	    	
			   // Static factory, so it is invoked with a null receiver; the three-string overload
			   // is called with the header name, an empty string and the namespace.
			   Method mthCreateName = clsName.getMethod(  "create", new Class[]{String.class,String.class,String.class} ) ;
			   Object objName = mthCreateName.invoke(null, new Object[]{ kCOR_HEADER_NAME,"",kCOR_HEADER_NS} ) ;
			   
			   
			   Object objCorSoapHeader =  objSoapHeader.getClass().getMethod( 
			  		  "addHeaderElement" ,new Class[]{clsJavaXMLName}  ).
			  		  invoke(objSoapHeader, new Object[]{objName} ) ;
			   
			   // Declares the header name as a prefix bound to the namespace constant on the new
			   // header element.
			   objCorSoapHeader.getClass().getMethod( 
					   "addNamespaceDeclaration" ,
					   new Class[]{ String.class, String.class  } ).
					invoke(objCorSoapHeader, new Object[]{ kCOR_HEADER_NAME , kCOR_HEADER_NS } ) ; 
			   
			   	// Selects the one-string overload of the same factory to build the attribute name
			   	// "CorID".
			   	Method mthCreateAttrib = clsName.getMethod(  "create", new Class[]{String.class} ) ;
			   Object objCorID = mthCreateAttrib.invoke(null, new Object[]{"CorID" } ) ;
			   
			   String corID = (new CorrelationId()).getCurrentOutgoingCorrelationIdStrippedForHeader();
			   WMUtils.getLogger().debug( this.getClass().getName() + " corID:" + corID ) ;
			   
			   // The attribute value is the current outgoing correlation ID, so the header carries
			   // whatever ID is active on this thread when the call returns.
			   objCorSoapHeader.getClass().getMethod( 
					   "addAttribute" ,
					   new Class[]{clsJavaXMLName,String.class} ).
					invoke(objCorSoapHeader, new Object[]{objCorID,corID} ) ; 
					   
			   // Re-read only so the modified message can be logged at debug level.
			   Object objRtrnValue = data.getInvocationReturnValueAsObject() ;
			   WMUtils.getLogger().debug( "objRtrnValue:"  + objRtrnValue ) ;
			   WMUtils.getLogger().debug( "END:SoapRequestDataOutboundTracer.ITracer_finishTrace()" ) ;
		    }
		    
	          else
	    	     WMUtils.getLogger().debug( " Return without update in SoapRequestDataOutboundTracer.ITracer_finishTrace()" ) ;   
	   }
	   catch( Exception ex)
	   {
		   // Only the message goes to the error log, and it can be null; the full exception is
		   // logged at debug level.
		   WMUtils.getLogger().error( ex.getMessage() ) ;
		   WMUtils.getLogger().debug( ex ) ;
	   }
   }


   /**
   * Moves the outbound flag from the pipeline into the invocation data so that
   * finishTrace can see it.
   */

   public void ITracer_startTrace (int tracerIndex, InvocationData data )
   {
	    try
	    {
	    	/*
	    	 * The webMethods classes are reached through reflection.
	    	 */
	          //Get the reflection.
	    	  Object objIData = data.getInvocationParameterAsObject( 0 ) ;
	  	      // Returns null when no class loader can find IData, which makes the getMethod call
	  	      // below throw into the catch block.
	  	      Class clsIData = WmAgentClassLoaderUtils.getClassIntance("com.wm.data.IData" ,data);
	    	  Class clsValuesEmulator =WmAgentClassLoaderUtils.getClassIntance("com.wm.data.ValuesEmulator" ,data);
	      	  // ValuesEmulator.get is static and takes the pipeline and a key, so it is invoked
	      	  // with a null receiver.
	      	  Method mthGetValuesEm = clsValuesEmulator.getMethod(  "get", new Class[]{clsIData,String.class} ) ;
		      Object objValue = mthGetValuesEm.invoke( null, new Object[]{objIData,"outbound"} ) ;
		    
		      WMUtils.getLogger().debug( "SoapRequestDataOutboundTracer.ITracer_finishTrace() objValue" +objValue ) ;
		      if( objValue!=null && objValue.toString().equals("Y") )
		      {
	    		  //Remember the flag and remove it from the pipeline.
	    		  data.put("outbound" , "Y")  ;
	    		  // Deletes the key from the pipeline object, so from here on only the
	    		  // InvocationData holds the flag.
	    		  Method mthRemovetValuesEm = clsValuesEmulator.getMethod(  "remove", new Class[]{clsIData,String.class} ) ;
	    		  mthRemovetValuesEm.invoke( null, new Object[]{objIData,"outbound"} ) ;
		      }
	        }
	        catch( Exception ex)
	        {
	              // Unlike finishTrace, failures here go to standard error rather than to the
	              // logger.
	              ex.printStackTrace();
	        }
   }


   /******************************************************************** 
   * Factory Implementations
   *********************************************************************/
   public ReentrancyLevel ITracerFactory_getReentrancyLevel ()
   {
   // kNone is the reentrancy level reported to the agent for this tracer.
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
