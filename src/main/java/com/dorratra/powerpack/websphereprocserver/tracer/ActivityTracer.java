package com.dorratra.powerpack.websphereprocserver.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.websphereprocserver.ProcessTypeCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Single instance tracer for activity invocations.
 * getTargetMeta method is used to decide if that invocation is related to business activity monitoring which consequently is used to decide if a process is BSM or not
 */
public class ActivityTracer  extends ASingleInstanceTracerFactory {
  
  private IAgent mAgent;
  
  private static final String GET_DISPLAY_NAME_METHOD = "getDisplayName";
  private static final String GET_DISPLAY_ID_METHOD = "getDisplayId";
  
  private static final String GET_TARGETMETA_METHOD = "getTargetMeta";
  private static final String GET_TARGETMETA_CLASS_NAME = "com.ibm.wbit.sca.scdl.ae.impl.AdaptiveEntityImplementationImpl";
  
  public ActivityTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent,parameters, probe, sampleTracedObject);
  }
  
  /**
   * All work is done at start; nothing is measured at finish.
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationdata)
  {
  }
  
  /**
   * 
   *   1st parameter object's class represents the activity , getDisplayName method carries the name of the invocation. 
   *   And Since 2nd parameter's class is AdaptiveEntityImplementationImpl  obtained by getTargetMeta method, in this case we can be sure that 
   *   it is BSM process invocation.
   *   and 1st parameter's getDisplayId method returns the process id which can be used to store process instance id mapping to storing process types.  
   */
  public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata)
  {
    Class invokationObjectClass = null;
    Class targetMetaObjectClass = null;
    Method targetMetaMethod = null;
    Object targetMetaObject = null;
    String BPELName = null;
    boolean bsm = false;
    
    // Parameter 0 must be non-null. This call sits outside the try, so a null is not caught by the
    // handler below.
    Object invokationObject = invocationdata.getInvocationParameterAsObject(0);
    invokationObjectClass = invokationObject.getClass();        


    try
    {
    	  getAgent().IAgent_getModuleFeedback().debug("ActivityTracer: " + invokationObjectClass.getName());
    	  
	      Method getDisplayNameMethod = invokationObject.getClass().getMethod(GET_DISPLAY_NAME_METHOD, null);
	      BPELName = (String) getDisplayNameMethod.invoke(invokationObject, null);
	      
	      
	 
	      // The display id's toString is the key for the process type cache.
	      Method getDisplayIDMethod = invokationObject.getClass().getMethod(GET_DISPLAY_ID_METHOD, null);
	      Object BPELId = (Object) getDisplayIDMethod.invoke(invokationObject, null);
	      
	      // getTargetMeta is called on parameter 1 by reflection. A null target meta throws below
	      // and is only logged.
	      targetMetaMethod = invocationdata.getInvocationParameterAsObject(1).getClass().getMethod(GET_TARGETMETA_METHOD, null);	      
	      targetMetaMethod.setAccessible(true);
          targetMetaObject =  targetMetaMethod.invoke(invocationdata.getInvocationParameterAsObject(1), null);	     	            
          // Only an exact class-name match marks a BSM process, so a subclass of
          // AdaptiveEntityImplementationImpl does not count.
          targetMetaObjectClass = targetMetaObject.getClass();
          //A target meta of class AdaptiveEntityImplementationImpl marks a BSM process; store its type for the process id.
          if(targetMetaObjectClass.getName().equals(GET_TARGETMETA_CLASS_NAME))
          {
              // A false result is reported at debug level only; tracing carries on.
              if(ProcessTypeCache.getInstance(getAgent()).storeProcessType(BPELId.toString(), true)==false){
            	  getAgent().IAgent_getModuleFeedback().debug("ActivityTracer: ProcessTypeCache: pid is null. Process Type will not be saved for Process BPELName.");
              }
          }
          else{
        	  // not a BSM process. So we can clear the cached type for this process id
              Boolean bsmObj = ProcessTypeCache.getInstance(getAgent()).isProcessBSM(BPELId.toString());
              // The entry is cleared only when the cache already holds one for this id.
              if(bsmObj!=null)
              {
            	  ProcessTypeCache.getInstance(getAgent()).clear(BPELId.toString());
              }
          }              
    } 
    catch (Throwable e) 
    {
    	// Every failure, reflective ones included, is logged and swallowed, so the traced call is
    	// not affected.
    	getAgent().IAgent_getModuleFeedback().error("### Something went wrong with the ActivityTracer");	
    	getAgent().IAgent_getModuleFeedback().error(e);
    }    
    
  } 
  
  public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
      return ReentrancyLevel.kNone;
  }
  
  public boolean ITracerFactory_isShutoff(){
      // This tracer is never shut off.
      return false;
  }  
}
