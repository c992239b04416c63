/*
 * Formats metric names with the resolved workflow name, and also supplies blame keys through the
 * agent's cacheable key interface. Naming follows the same path as in ProcessNameFormatter. The
 * probed method name selects a job or task, reflection yields its workflow and that workflow's
 * name, and doProcessNaming caches the formatted result under ProcessNameKey. getKey resolves the
 * name afresh on every call and stores the raw value under that same key. It then pairs the name
 * with the metric name in an array-based blame component, so a later INameFormatter_format on the
 * same InvocationData can reuse the stored name.
 */
package com.dorratra.soaextension.tibcobw.processes.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This is the main component which gets called from the core agent.  
 */
public class ProcessNameFormatterHC implements ICacheableBlameKeyNameFormatter, KConstants {
	 /**
	  * Source label given to every TibcoPPException thrown in this class.
	  */
	 private static final String FormatterName = "ProcessNameFormatter";
	 /**
	  * Invokes the cached no-argument workflow accessor on the job; any exception from lookup or
	  * invocation becomes a TibcoPPException that carries only the original message.
	  */
	 private Object getWorkFlow(Object job) throws TibcoPPException{

	    	Object workflow = null;

	    	try{
	    	workflow =
				TibcoReflectionCache.getKM_Job_getWorkflow(job).invoke(job, EMPTY_OBJECT_ARRAY);
	    	}catch(Exception e){
				throw new TibcoPPException(FormatterName,e.getMessage());
			}

			return workflow;
		}

	    /**
	     * Works like getWorkFlow, but uses the task's workflow accessor.
	     */
	    private Object getTaskWorkFlow(Object task) throws TibcoPPException{

	    	Object workflow = null;

	    	try{
	    	workflow =
				TibcoReflectionCache.getM_Task_getWorkflow(task).invoke(task, EMPTY_OBJECT_ARRAY);
	    	}catch(Exception e){
				throw new TibcoPPException(FormatterName,e.getMessage());
			}

			return workflow;
		}

	    /**
	     * The String cast sits inside the try, so a non-String result also becomes
	     * TibcoPPException.
	     */
	    private String getWorkFlowName(Object workflow) throws TibcoPPException{

	    	String name = null;
			try{
				name = (String)
				TibcoReflectionCache.getM_Workflow_getName(workflow).invoke(workflow, EMPTY_OBJECT_ARRAY);
	    	}catch(Exception e){
				throw new TibcoPPException(FormatterName,e.getMessage());
				}

			return name;
		}

	    /**
	     * The agent is not kept; no instance state exists.
	     */
	    public ProcessNameFormatterHC( IAgent agent )
		{
	    	//do nothing...
		}

	    /**
	     * Returns null if invocationObject is null or any reflective step fails, because
	     * TibcoPPException is caught and ignored.
	     */
	    public String getProcessName(InvocationData invocationObject){

			String name = null;
			Object job = null;
			Object task = null;
			Object workflow = null;
			String probedMethodName = null;
			if (invocationObject != null) {
				probedMethodName = invocationObject.getProbeInformation()
					.getProbeIdentification().getProbeMethodName();

				try{
					// addException takes the job from the probed instance; all other probed
					// methods take it from argument 0.
					if(probedMethodName.equalsIgnoreCase("addException")){
						job = invocationObject.getInvocationObject();
					}
					else{
						job =
							invocationObject.getInvocationParameterAsObject(0);
					}

					// For eval and handleError the workflow is read from the task, which is the
					// probed instance.
					if(probedMethodName.equalsIgnoreCase("eval") |
					   probedMethodName.equalsIgnoreCase("handleError")){
						task = invocationObject.getInvocationObject();
						workflow = getTaskWorkFlow(task);
					}
					else
						workflow = getWorkFlow(job);

					name = getWorkFlowName(workflow);
				}catch(TibcoPPException e){
					//do nothing...
				}
			}

			return name;
		}

	    private String doProcessNaming(InvocationData data, boolean isDebugEnabled){

			String _processName = null;

			_processName =
				(String)data.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");

			// A missing entry, or one equal to UnknownProcessName, triggers resolution; a null
			// result returns the placeholder without storing it, so a later call tries again.
			if((_processName == null) || (_processName.equals("UnknownProcessName"))){

				_processName = getProcessName(data);
				if( _processName == null)
					return "UnknownProcessName";
			}

			//perform the resource safe formatting...
			_processName = TibcoBWUtils.formatToBeResourceSafe(_processName);

			TibcoBWUtils.getLogger().debug("Found ProcessName: "+_processName);

			// Writing back the formatted name replaces any raw value left by getKey, so the same
			// InvocationData is resolved by reflection at most once.
			data.put("com.dorratra.soaextension.tibcobw.ProcessNameKey", _processName);

			return _processName;
		}

		public String INameFormatter_format(String name, InvocationData invocationData) {

			String _processName = null;
			boolean isDebugEnabled =
				TibcoBWUtils.getLogger().isDebugEnabled();

			// Names without the token pass through untouched and trigger no lookup.
			if(name.indexOf("{processname}", 0) >= 0 ){
				//process naming token is found
				_processName = doProcessNaming(invocationData, isDebugEnabled);

				//replace the {processname} with the PROCESS Name
				name = StringUtils.replace(name, "{processname}", _processName);

			}

			return name;
		}

		/**
		 * Always returns null, whatever the parameter index.
		 */
		public Object getObjectKey(IModuleFeedbackChannel feedbackChannel,
				int parameter, InvocationData data) {
			return null;
		}

		public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel,
				String metricName, InvocationData data) {
			String processName = getProcessName(data);
			// Stores the raw, unformatted name, which may be null; doProcessNaming formats a
			// non-null stored value later and retries resolution when it is null.
			data.put("com.dorratra.soaextension.tibcobw.ProcessNameKey", processName);
			return ABlameComponent.getArrayInstance(new Object[] { metricName, processName});
		}
}
