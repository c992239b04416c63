/*
 * Expands the {operationname}, {modulename}, {componentname}, {primitivename} and {primitivetype}
 * placeholders of a resource-name template, then appends "_Asynch" to response, event and fault
 * flow names whose invocation style value is 3. Each value is first read from the InvocationData
 * under a fixed key, then asked of the matching getXxx hook, made safe by
 * WESBUtils.formatToBeResourceSafe, and written back to the data so later formatting on the same
 * invocation reuses it. The operation name is also remembered per thread in a WESBWrapper, which
 * serves as a last fallback when neither the data nor the hook knows it. The two blame-key methods
 * at the end return null.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.powerpack.websphereprocserver.KWESBConstants;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/*
 *************************************************************************************************************************************************
 * <P>ABSTRACT :Calculates resource names for WESB
 *************************************************************************************************************************************************
*/
public class WESBFormatter extends WPSNameFormatter implements KWESBConstants{
	/**
	 * Static, so all instances on one thread share the same WESBWrapper; once created it stays set
	 * for that thread.
	 */
	private static final ThreadLocal kThreadLocal = new ThreadLocal() ;
	
	public WESBFormatter(IAgent agent) {
		super(agent);
	}
	
	/**
	 * Hooks that subclasses can override; the "Unknown..." strings they return are the exact
	 * sentinels the format method treats as not known, which makes it try the next source.
	 */
	public String getModuleName(InvocationData data){return "UnknownModuleName";	}
	
	public String getComponentName(InvocationData data){return "UnknownComponentName";	}
	
	public String getPrimitiveName(InvocationData data){return "UnknownPrimitiveName";}
	
	public String getPrimitiveType(InvocationData data){return "UnknownPrimitiveType";}
	
	public String getOperationName(InvocationData data){return "UnknownOperationName";}
		
	protected String WPSNameFormatter_format(String name , InvocationData data ){		
		String operationName = null;
		String moduleName = null;
		String componentName = null;
		String primitiveName = null;
		String primitiveType = null;
		
		//{Operation Name} replaced by format operation name
		if (name != null ) {
			// Resolution order is data value, then hook, then the thread's last operation name.
			// For example, if the data has null, the hook gives "UnknownOperationName" and the
			// wrapper holds "submitOrder", the result is "submitOrder".
			if ( name.indexOf("{operationname}", 0) >= 0 ) {
					
				operationName = (String) data.get("com.dorratra.powerpack.websphereprocserver.nameformatter.OperationNameKey") ;	
					
				//this is to check whether info is present in data else get it programmatically
				if ( operationName == null || operationName.equals("UnknownOperationName") ) {
					if ( (operationName = getOperationName(data) ) == null ) {
						operationName = "UnknownOperationName";	
					}
				}
				
				//still unknown: fall back to the operation name kept for this thread
				if(operationName.equals("UnknownOperationName")){
					WESBWrapper wrapper = (WESBWrapper) kThreadLocal.get();
					if(wrapper != null && wrapper.OperationName != null){
						operationName = wrapper.OperationName;
					}
				}											
				operationName = WESBUtils.formatToBeResourceSafe(operationName);
				
				// The stored value is the sanitized one, so a later formatter on this invocation
				// takes it without calling the hook; a stored "UnknownOperationName" still
				// triggers the fallbacks again.
				data.put("com.dorratra.powerpack.websphereprocserver.nameformatter.OperationNameKey" , operationName);
				
				name = StringUtils.replace(name, "{operationname}", operationName);	
			}
			
			// The same lookup pattern as the operation name applies here, but without the
			// per-thread fallback, so an unresolved module stays "UnknownModuleName".
			if ( name.indexOf("{modulename}", 0) >= 0) {
				moduleName = (String) data.get("com.dorratra.powerpack.websphereprocserver.nameformatter.ModuleNameKey") ;
				
				//this is to check whether modulename info is present in data else get it programmatically
				if ( moduleName == null || moduleName.equals("UnknownModuleName") ) {
					if ( (moduleName = getModuleName(data) ) == null ) {
						moduleName = "UnknownModuleName";	
					}
				}
				moduleName = WESBUtils.formatToBeResourceSafe(moduleName);				
				
				data.put("com.dorratra.powerpack.websphereprocserver.nameformatter.ModuleNameKey" , moduleName);
				
				name = StringUtils.replace(name, "{modulename}", moduleName);
			}
			
			// Same pattern: data value, then getComponentName, else the "UnknownComponentName"
			// sentinel, written back after sanitizing.
			if ( name.indexOf("{componentname}", 0) >= 0) {
				componentName = (String) data.get("com.dorratra.powerpack.websphereprocserver.nameformatter.ComponentNameKey") ;
				
				//this is to check whether component info is present in data else get it programmatically
				if ( componentName == null || componentName.equals("UnknownComponentName")) {
					if ( (componentName = getComponentName(data) ) == null ) {
						componentName = "UnknownComponentName";	
					}
				}				
				
				componentName = WESBUtils.formatToBeResourceSafe(componentName);
				data.put("com.dorratra.powerpack.websphereprocserver.nameformatter.ComponentNameKey" , componentName);

				name = StringUtils.replace(name, "{componentname}", componentName);				
			}
			
			// Same pattern for the primitive name, with no per-thread fallback.
			if ( name.indexOf("{primitivename}", 0) >= 0) {
				primitiveName = (String) data.get("com.dorratra.powerpack.websphereprocserver.nameformatter.PrimitiveNameKey") ;
				
				//this is to check whether primitive name info is present in data else get it programmatically
				if ( primitiveName == null || primitiveName.equals("UnknownPrimitiveName") ) {
					if ( (primitiveName = getPrimitiveName(data) ) == null ) {
						primitiveName = "UnknownPrimitiveName";	
					}
				}
				
				primitiveName = WESBUtils.formatToBeResourceSafe(primitiveName);
				
				data.put("com.dorratra.powerpack.websphereprocserver.nameformatter.PrimitiveNameKey" , primitiveName);

				name = StringUtils.replace(name, "{primitivename}", primitiveName);				
			}
			
			// Same pattern for the primitive type, with no per-thread fallback.
			if ( name.indexOf("{primitivetype}", 0) >= 0) {
				primitiveType = (String) data.get("com.dorratra.powerpack.websphereprocserver.nameformatter.PrimitiveTypeKey") ;
				
				//this is to check whether {primitive Type} info is present in data else get it programmatically
				if ( primitiveType == null || primitiveType.equals("UnknownPrimitiveType") ) {
					if ( (primitiveType = getPrimitiveType(data) ) == null ) {
						primitiveType = "UnknownPrimitiveType";	
					}
				}
					
				primitiveType = WESBUtils.formatToBeResourceSafe(primitiveType);
				
				data.put("com.dorratra.powerpack.websphereprocserver.nameformatter.PrimitiveTypeKey", primitiveType );

				name = StringUtils.replace(name, "{primitivetype}", primitiveType);				
			}
		}
		
		// this block modifies name of resource to notify ResponceFlow is in Asynch style
		if (name.indexOf("|ResponseFlow") != -1 ||
		    name.indexOf("|EventFlow")    != -1 ||
		    name.indexOf("|FaultFlow")    != -1 ) {			
			//invocating the method to get information about original style
			Object flowActionFactory = data.getInvocationParameterAsObject(2);
		    // The third invocation parameter is expected to be an object exposing either
		    // getOriginalRequestStyle or getMFCInvocationStyle, whose result has a getValue
		    // returning an Integer.
		    try
		    {		
		      Object invocatstyleObject = null ;
		      try {
		    	  // getOriginalRequestStyle is tried first; only NoSuchMethodException leads to
		    	  // the getMFCInvocationStyle fallback, and other errors go to the outer catch.
		    	  invocatstyleObject = WESBUtils.invokeMethodOnObject(flowActionFactory,"getOriginalRequestStyle");
		      }catch (NoSuchMethodException nsm){
		    	  invocatstyleObject = WESBUtils.invokeMethodOnObject(flowActionFactory,"getMFCInvocationStyle");
		      }
		      
		      // For example, "Mod|ResponseFlow" with style value 3 becomes
		      // "Mod|ResponseFlow_Asynch"; any other value leaves the name unchanged.
		      Integer style = (Integer) WESBUtils.invokeMethodOnObject(invocatstyleObject,"getValue");		      
		     
		      //if style is asynch( 3 ) appened _Asynch to resource name
		      if(style.intValue() == 3)
		          name = name.concat("_Asynch");
		    } 
		    catch (Throwable bomb) {		
		      // Any Throwable, such as a null style object or a non-Integer value, is reported
		      // under this key and the name is returned without the suffix.
		      getModuleFeedbackChannel().handleError("WProcServer_Error_ResponseFlow_Invocation_Style", bomb);
		    }
		}
		    
		// The first call on a thread creates the wrapper even when operationName is null.
		// Afterwards it is overwritten only when this call resolved an operation name, so
		// templates without {operationname} keep the previous value for later calls.
		if(kThreadLocal.get() == null){
			WESBWrapper wrapper = new WESBWrapper();			
			wrapper.OperationName = operationName;
			kThreadLocal.set(wrapper);
		}else{
			WESBWrapper wrapper = (WESBWrapper) kThreadLocal.get();	
			if(operationName != null)
				wrapper.OperationName =  operationName ;	
		}
		
		return name ;
	}

  /**
   * Inner class holding the last operation name for one thread.
   */
  class WESBWrapper {
    public String OperationName;
 }

	/**
	 * Both blame-key methods return null and take no part in formatting.
	 */
	public Object getObjectKey(IModuleFeedbackChannel imodulefeedbackchannel, int i, InvocationData invocationdata) {
		return null;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel imodulefeedbackchannel, String s, InvocationData invocationdata) {
		return null;
	}
}
