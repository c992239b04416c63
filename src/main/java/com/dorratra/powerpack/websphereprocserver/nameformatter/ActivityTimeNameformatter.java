/*
 * Builds the same activity path as ActivityNameformatter, except that the component segment is
 * suffixed with "_" and the process's valid-from text. Process templates with different valid-from
 * values therefore report under separate components. WPSNameFormatter_format and getKey each read
 * JNDI values from java:comp/env through a lazily created shared InitialContext, then reflect over
 * the activity instance (first argument) and the engine context (last argument). The format method
 * writes the path into {actname} and replaces colons, while getKey returns the pieces as an
 * IBlameComponent. Failures are reported to a feedback channel instead of being thrown.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.ProcessTypeCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * This class provides the method to format the metric name
 * for all activities of the business processes, with the
 * component name suffixed by its valid-from value.
 *
 */
public class ActivityTimeNameformatter extends WPSNameFormatter {
	/**
	 * This static field is separate from the field of the same name in ActivityNameformatter, so
	 * each class lazily creates and keeps its own context.
	 */
	protected static InitialContext minitialContext = null;
	private static final String GET_TOM_METHOD = "getTom";
	private static final String GET_TOM_EXTENDED_METHOD = "com.ibm.bpe.database.TomExtended";
	private static final String GET_ACTIVITY_TEMPLATE_METHOD = "getActivityTemplate";
	private static final String GET_PROCESS_TEMPLATE_B_METHOD = "getProcessTemplateB";
	private static final String GET_DISPLAY_NAME_METHOD = "getDisplayName";
	private static final String GET_NAME_METHOD = "getName";
	private static final String GET_DISPLAY_ID_METHOD = "getDisplayId";
	private static final String GET_VALID_FROM_METHOD = "getValidFrom";
	private static final String BUSINESS_PROCESS = "BusinessProcesses"; 
	private static final String BUSINESS_STATE_MACHINE = "BusinessStateMachines";
	
	public ActivityTimeNameformatter(IAgent agent_) {
		super(agent_);
	}
	
	/**
	 * Formats the metric name by replacing the {actname} placeholder
	 * with the activity path
	 * 
	 * @param String metricName
	 * @param InvocationData invocationdata
	 * @return String modifiedStringPattern
	 */
	@Override
	protected String WPSNameFormatter_format(String metricName, InvocationData invocationdata) {
		
		// Reassigned only after the full name is built, so any exception below leaves the incoming
		// metric name as the result.
		String modifiedString = metricName;
		String _validFrom = null;
		String _componentName = null;
		Class[] parameterTypes = null;
		String listObject = null;
		Object[] args = null;
		Method getProcessTemplateBMethod = null;
		Method getDisplayNameMethod = null;
		Method getDisplayIDMethod = null;
		Object processTemplateObject = null;
		Object pid = null;
		
		try{
			// Creating InitialContext
        	if (minitialContext == null) getInitialContext();
        	Context context = (Context) minitialContext.lookup("java:comp/env");
        	
        	try {
				_validFrom = (String) context.lookup("validFrom");
				// The lookups share one try block, so a missing validFrom also skips the component
				// name and generatedBy lookups and leaves both null.
				_componentName = (String) context.lookup("sca/componentName");
				listObject = (String) context.lookup("wpcCustomProperties/generatedBy");
			} catch (NameNotFoundException nException) {
				listObject = null;
			}
        	
        	
			// Get the activityInstance (first argument) and EngineContext (last argument)
			Object activityInstance = invocationdata.getInvocationParameterAsObject(0);
			int argNumber = invocationdata.getInvocationParameterCount();
			// The activity instance is always parameter 0 and the engine context is the last one;
			// with a single parameter they are the same object.
			Object EngineContext = invocationdata.getInvocationParameterAsObject(argNumber-1);
			
			// Getting the Tom
			Method getTom = EngineContext.getClass().getMethod(GET_TOM_METHOD,parameterTypes);
			// Null parameterTypes and args mean a no-argument getTom() lookup and call.
			Object tom = getTom.invoke(EngineContext,args);
			Class[] actParamTypes = new Class[1];
			actParamTypes[0] = tom.getClass();
			
			// getMethod needs exact parameter types, so for a TomExtended runtime class the
			// superclass is used to find getActivityTemplate.
			if (actParamTypes[0].getName().equals(GET_TOM_EXTENDED_METHOD)) {
				actParamTypes[0] = tom.getClass().getSuperclass();
			}
			
			// Getting the activityTemplate
			Method getActivityInstance = activityInstance.getClass().getMethod(GET_ACTIVITY_TEMPLATE_METHOD, actParamTypes);
			Object[] actargs = new Object[1];
			actargs[0] = tom;

			Object activityTemplate = getActivityInstance.invoke(activityInstance,actargs);
			
			// Entered only when JNDI gave no component name. The process template, its display
			// name and its display id are read here, so pid is set only on this path.
			if (_componentName == null) 
			{
				// Getting the process template
				getProcessTemplateBMethod = activityTemplate.getClass().getMethod(GET_PROCESS_TEMPLATE_B_METHOD,actParamTypes);
				processTemplateObject = getProcessTemplateBMethod.invoke(activityTemplate,actargs);
				
				// Getting ProcessTemplateBDisplayName
				getDisplayNameMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_NAME_METHOD,null);
				_componentName = (String)getDisplayNameMethod.invoke(processTemplateObject,null);
				
				// Getting ProcessTemplateBDisplayId
				getDisplayIDMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_ID_METHOD,null);
					if (getDisplayIDMethod != null){
						pid = getDisplayIDMethod.invoke(processTemplateObject,null);
					}
					else{
						this.getModuleFeedbackChannel().debug("ActivityTimeNameformatter: processTemplate class is: "+processTemplateObject.getClass());
						this.getModuleFeedbackChannel().error("ActivityTimeNameformatter: Not able to get the DisplayIDMethod. Activities may be reported under Business Processes.");
					}
			}
			
			if (_validFrom == null) {
				Method getvalidFrom = processTemplateObject.getClass().getMethod(GET_VALID_FROM_METHOD,null);
				// The valid-from value is part of the component segment in this class. A missing
				// JNDI value normally comes from the validFrom lookup throwing, which also sent
				// the code through the branch above that set processTemplateObject.
				_validFrom = getvalidFrom.invoke(processTemplateObject,null).toString();
			}
					
		
			
			Class activityTemplateClass = activityTemplate.getClass();
			// Getting the activity name
			Method getDisplayName = activityTemplateClass.getMethod(GET_DISPLAY_NAME_METHOD,parameterTypes);
			String dispName = (String)getDisplayName.invoke(activityTemplate,args);
			if (dispName == null)
			{
				Method getName = activityTemplate.getClass().getMethod(GET_NAME_METHOD,parameterTypes);
				// getName is used only when the activity template's display name is null.
				dispName = (String)getName.invoke(activityTemplate,args);
			}
			
			// Default to business processes; state machines are detected via the display id
			if (listObject == null){
				listObject = BUSINESS_PROCESS;
			}
			else {
				// With generatedBy present, "s" is appended to form the list name, so "Widget"
				// becomes "Widgets".
				listObject += "s";
			}
			if (pid != null){
				// Only an explicit true from isProcessBSM switches the list to
				// BusinessStateMachines; null or false keeps the list chosen above.
				Boolean bsmObj = ProcessTypeCache.getPreInitializedInstance().isProcessBSM(pid.toString());
				if (bsmObj != null && bsmObj.booleanValue() == true){
					listObject = BUSINESS_STATE_MACHINE;
				}
			}
			
			// Calls probed on any method but doActivate (ignoring case) get "_Response" appended,
			// which keeps their metrics apart.
			if (!invocationdata.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase("doActivate"))
			{
				dispName += "_"+"Response";
			}
			
			// Example: component "OrderFlow", valid-from text "123", activity "Approve", probed on
			// doActivate, no generatedBy. The replacement is
			// "BusinessProcesses|OrderFlow_123|Activities|Approve".
			modifiedString = stringReplace(modifiedString, "{actname}", 
					listObject+"|"+
					_componentName+"_"+_validFrom+"|"+ 
					"Activities" +"|"+dispName);
			// Replace ':' in the metric name
			if(modifiedString!=null){
				// Colons anywhere in the result, including any inside the valid-from text, become
				// underscores, so "a:b" turns into "a_b".
				modifiedString=modifiedString.replaceAll(":", "_");
			}
			
		}
		catch(Exception exception) {
			// Errors are reported under the WProcServer_Error_BPName key, and the original metric
			// name is returned.
			this.getModuleFeedbackChannel().handleError("WProcServer_Error_BPName" , exception);
		}
		
		return modifiedString;
		
	}
	
	/**
	 * The null check inside the synchronized method ensures threads that pass the unlocked check
	 * together still create only one InitialContext.
	 */
	private static synchronized void getInitialContext() throws NamingException {
		if(minitialContext==null){
			minitialContext = new InitialContext();
		}
	}
	
  /**
   * Returns null for every input.
   */
  public Object getObjectKey(IModuleFeedbackChannel imodulefeedbackchannel, int i, InvocationData invocationdata) 
  {
    return null;
  }
  
  /**
   * Computes the same segments as the format method in this class, but returns them as a blame
   * component whose component segment carries the valid-from suffix.
   */
  public IBlameComponent getKey(IModuleFeedbackChannel imodulefeedbackchannel, String name, InvocationData invocationdata)
  {
		String _validFrom = null;
		String _componentName = null;
		Class[] parameterTypes = null;
		String listObject = null;
		Object[] args = null;
		Method getProcessTemplateBMethod = null;
		Method getDisplayNameMethod = null;
		Method getDisplayIDMethod = null;
		Object processTemplateObject = null;
		Object pid = null;
		
		try
		{
			// Creating InitialContext
        	if (minitialContext == null) getInitialContext();
        	Context context = (Context) minitialContext.lookup("java:comp/env");
        	
        	try 
			{
				// Get the validFrom and componentName
				_validFrom = (String) context.lookup("validFrom");
				// As in the format method, a NameNotFoundException on an earlier name leaves the
				// later names null.
				_componentName = (String) context.lookup("sca/componentName");
				listObject = (String) context.lookup("wpcCustomProperties/generatedBy");
			} 
			catch (NameNotFoundException nException) 
			{
				listObject = null;
			}
			
			// Get the activityInstance (first argument) and EngineContext (last argument)
			Object activityInstance = invocationdata.getInvocationParameterAsObject(0);
			int argNumber = invocationdata.getInvocationParameterCount();
			Object EngineContext = invocationdata.getInvocationParameterAsObject(argNumber-1);
			
			// Getting the Tom
			Method getTom = EngineContext.getClass().getMethod(GET_TOM_METHOD,parameterTypes);
			Object tom = getTom.invoke(EngineContext,args);
			Class[] actParamTypes = new Class[1];
			actParamTypes[0] = tom.getClass();
			if (actParamTypes[0].getName().equals(GET_TOM_EXTENDED_METHOD))
			{
				actParamTypes[0] = tom.getClass().getSuperclass();
			}
			
			// Getting the activityTemplate
			Method getActivityInstance = activityInstance.getClass().getMethod(GET_ACTIVITY_TEMPLATE_METHOD, actParamTypes);
			Object[] actargs = new Object[1];
			actargs[0] = tom;

			Object activityTemplate = getActivityInstance.invoke(activityInstance,actargs);
			
			if (_componentName == null) // Means we failed on context lookup
			{
				// Getting the process template
				getProcessTemplateBMethod = activityTemplate.getClass().getMethod(GET_PROCESS_TEMPLATE_B_METHOD,actParamTypes);
				processTemplateObject = getProcessTemplateBMethod.invoke(activityTemplate,actargs);
				
				// Getting ProcessTemplateBDisplayName
				getDisplayNameMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_NAME_METHOD,null);
				_componentName = (String)getDisplayNameMethod.invoke(processTemplateObject,null);
				
				// Getting ProcessTemplateBDisplayId
				getDisplayIDMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_ID_METHOD,null);
					if (getDisplayIDMethod != null){
						pid = getDisplayIDMethod.invoke(processTemplateObject,null);
					}
					else{
						this.getModuleFeedbackChannel().debug("ActivityTimeNameformatter: processTemplate class is: "+processTemplateObject.getClass());
						this.getModuleFeedbackChannel().error("ActivityTimeNameformatter: Not able to get the DisplayIDMethod. Activities may be reported under Business Processes.");
					}
			}
			
			// The fallback reads valid-from from the process template fetched in the branch above,
			// which runs when the component name lookup also came back empty.
			if (_validFrom == null) // Fall back to the process template's valid-from
			{
				Method getvalidFrom = processTemplateObject.getClass().getMethod(GET_VALID_FROM_METHOD,null);
				_validFrom = getvalidFrom.invoke(processTemplateObject,null).toString();
			}
			
			Class activityTemplateClass = activityTemplate.getClass();
			// Getting the activity name
			Method getDisplayName = activityTemplateClass.getMethod(GET_DISPLAY_NAME_METHOD,parameterTypes);
			String dispName = (String)getDisplayName.invoke(activityTemplate,args);
			if (dispName == null)
			{
				Method getName = activityTemplate.getClass().getMethod(GET_NAME_METHOD,parameterTypes);
				dispName = (String)getName.invoke(activityTemplate,args);
			}
			
			// Default to business processes; state machines are detected via the display id
			if (listObject == null){
				listObject = BUSINESS_PROCESS;
			}
			else {
				listObject += "s";
			}
			if (pid != null){
				Boolean bsmObj = ProcessTypeCache.getPreInitializedInstance().isProcessBSM(pid.toString());
				if (bsmObj != null && bsmObj.booleanValue() == true){
					listObject = BUSINESS_STATE_MACHINE;
				}
			}

			if (!invocationdata.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase("doActivate"))
			{
				dispName += "_"+"Response";
			}
			// The suffix is added after all lookups, giving the same component segment as the
			// string built by WPSNameFormatter_format. Colons are not replaced in the key.
			_componentName += "_"+_validFrom;
			return ABlameComponent.getArrayInstance(new Object[] {name, listObject, _componentName, "Activities" , dispName});			
		}
		catch (Throwable e) 
		{
			// Any Throwable is reported to the channel passed in, and no key (null) is returned.
			imodulefeedbackchannel.error(e);			
			return null;
		}
  }

}
