package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** This tracer is used to create multiple business process status metrics
 *  for each status of running business process. 
 *  Record one interval event corresponding to the status metric of the probed
 *  process. The handled statuses are FAIL/CANCEL/SUSPEND/RESUME/RESTART
 */

public class BPStatusMetricTracer extends ASingleInstanceTracerFactory {
	private static final String kFld_INST_ACTION = "INST_ACTION";
    private static final String kCls_PRTConstants= "com.wm.app.prt.PRTConstants"; 
    private static final String kMethod_getModelVersion = "getModelVersion";
	private static final String kMethod_getModelId     = "getModelId";
	private static final String kMethod_requestFail    = "requestFail";
	private static final String kFailStatus            = "FAIL";
	private static final String kCancelStatus          = "CANCEL";
	private static final String kSuspendStatus         = "SUSPEND";
	private static final String kResumeStatus          = "RESUME";
	private static final String kRestartStatus         = "RESTART";
	private static final String kUnderscore            = "_";
	private IAgent fAgent;
    
	public BPStatusMetricTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
	}
   /**
	* posts multiple interval event metrics based on status
	*/
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		try {
		  //check if exception has occured in the method being traced , if so return
		  if (data.hasInvocationThrownException()) {
			// A traced call that threw posts no status metric.
			return;
		  }
		  
		  String processName=null;
		  String statusMetric    = "UnknownStatus";
		  String status          =null;
		  String [] action      = null;
		  String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		  // requestFail always means FAIL, so its parameters are not read for the status.
		  if(probeMethodname.equalsIgnoreCase(kMethod_requestFail)){
	            status=kFailStatus;
		  }
		  else{
			 Integer statusObj= (Integer)data.getInvocationParameterAsObject(0);
			 //map the status index to its name through PRTConstants.INST_ACTION
		     ClassLoader threadclassloader = Thread.currentThread().getContextClassLoader();
			 // PRTConstants is resolved by name through the thread's context class loader, since
			 // the agent has no compile-time link to it. Passing false skips static initialization
			 // here, but reading the static field below still initializes the class.
			 Class prtConstants_cls = Class.forName(kCls_PRTConstants, false,threadclassloader);
			 Field actionArrayField = prtConstants_cls.getDeclaredField(kFld_INST_ACTION);
		     action = (String[])(String[])actionArrayField.get(null);
		     // The first parameter is an Integer index into INST_ACTION. A null parameter or an
		     // index outside the array throws, and the catch at the end then posts nothing.
		     status=action[statusObj.intValue()];  
		  }
		  
	      this.getAgent().IAgent_getModuleFeedback().debug("BPStatusMetricTracer.ITracer_startTrace():Got status as" + status );
	      
	      // A null entry in INST_ACTION throws here. Statuses other than the five handled ones
	      // keep "UnknownStatus" and post nothing.
	      if(status.equals(kFailStatus)) {
	    	statusMetric="Errors Per Interval";
	       }
	       else {
	      	if(status.equals(kCancelStatus)) {
	    	  statusMetric="Cancels Per Interval";
	         }
	         else{
	    	  if(status.equals(kSuspendStatus)) {
	    		statusMetric="Suspends Per Interval";
	    	     }
	    	     else{
	    	    	 if(status.equals(kResumeStatus)) {
	    	    		statusMetric="Resumes Per Interval";
	    	    	     }
	    	    	     else{
	    	    	    	 if(status.equals(kRestartStatus)) {
	    	    	    		statusMetric="Restarts Per Interval";
	    	    	    	 }
	    	    	     }
	    	        }
	    	     }
	         }
	      //if the status was cancelled , do not process further in startTrace(of BPExecTracer) to prevent creation of metrics under tracked node
	      if(status.equals(kCancelStatus)) {
		      // The flag is set before the process name is resolved, so it stays set even if the
		      // name lookup fails.
		      BPCache.setProcessComplete(true);
	      }
	     //create an interval event metric for every status based on the process name
		 if(!statusMetric.equals("UnknownStatus")) {	    
	    	 String metricName = getFormattedName();
	    	 processName=getProcessName(data);
			 // Every {processName} in the formatted name is replaced, then the status metric
			 // follows a colon. For example, process orders.Main_3 with CANCEL ends in
			 // "orders.Main_3" plus ":Cancels Per Interval".
			 metricName = (metricName.replaceAll("\\{processName\\}", processName)) + ":" + statusMetric;
			 this.getAgent().IAgent_getModuleFeedback().debug("BPStatusMetricTracer.ITracer_startTrace(),Posted Status Metric for"+ metricName);
	    	 DataAccumulatorFactory factory = this.getAgent().IAgent_getDataAccumulatorFactory();
			 factory.safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
		 }
		}
 	  	catch (Throwable t) {
  		WMUtils.handleError(fAgent, "ERROR_IN_BPSTATUSMETRICTRACER", t);
 	  	}
}
   /**
	* startTrace method used to remove the pipeline variable from the cache.
	* acts as a backup cleanup mechanism in case this was not done during execution step
	* for Non-blocking and Transactional services
	*/

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		// Runs on every traced call, whatever the status turns out to be.
		BPCache.remove("com_dorratra_wm_pmap");
}
     	/** Returns the name of the process in modelid_modelversion format.
		 *  Constructs the name from the model identifier argument of the processed method
		 *  and stores it in BPCache
		 *
		 * @return String - name of the process in "modelid_modelversion" format
		 */
		private String getProcessName(InvocationData data) {
        	Object modelIdentifierObj=null;
      		String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        	//get the model Identifier object which is used to extract process name
		    if(probeMethodname.equalsIgnoreCase(kMethod_requestFail)){
		    	// requestFail carries the model identifier as its second parameter; the other
		    	// probed methods carry it as the third.
		    	modelIdentifierObj =data.getInvocationParameterAsObject(1);
		    }
		    else{
		    	 modelIdentifierObj =data.getInvocationParameterAsObject(2);
		    }
		    String processName;
		    try{
    	     String modelid = null;
		     String modelversion = null;
		     // getMethod finds only public methods; setAccessible lets invoke succeed when the
		     // declaring class itself is not public.
		     java.lang.reflect.Method method = modelIdentifierObj.getClass().getMethod(kMethod_getModelId);
		     method.setAccessible(true);
		     modelid = (String) method.invoke(modelIdentifierObj);
		     modelid=StringUtils.replace(modelid, "/", ".");
		     method=null;
		     method = modelIdentifierObj.getClass().getMethod(kMethod_getModelVersion);
			 method.setAccessible(true);
			 modelversion = (String) method.invoke(modelIdentifierObj);
			 modelversion=StringUtils.replace(modelversion, ":", kUnderscore);
		     modelid = modelid.concat(kUnderscore);
		     processName = modelid.concat(modelversion);
		     // Slashes become dots and colons become underscores, and a single underscore joins
		     // the id and the version. For example, id "orders/Main" and version "3:1" give
		     // "orders.Main_3_1". This replace also clears any colons left in the id.
		     processName =StringUtils.replace(processName, ":", kUnderscore);
		     // The cache is updated only when a name was built; on failure it keeps whatever name
		     // it held before.
		     BPCache.setProcessName(processName);
		   }
		   catch (Throwable t) {
			   // A null model identifier or a missing accessor ends here, and the metric is named
			   // under UnknownProcess.
			   processName="UnknownProcess";
			   WMUtils.handleError(fAgent, "ERROR_IN_BPSTATUSMETRICTRACER_PROCESS", t);
		   }
		  return processName;
		}
		
		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return ReentrancyLevel.kNone;
		}
		
		public boolean ITracerFactory_isShutoff() {
			return false;
		}
	}
