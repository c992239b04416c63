/*
 * Builds the metric name or blame-stack key for a business process activity from the arguments of
 * a probed call. WPSNameFormatter_format and getKey both read validFrom, the SCA component name
 * and the generatedBy property from java:comp/env, through one InitialContext shared by all
 * instances. They then use reflection on the first argument (the activity instance) and the last
 * argument (the engine context) to reach the activity template. When JNDI did not supply the
 * component name, they also reach the process template. The result is a path of list name,
 * component, "Activities" and activity name: format writes it into the {actname} placeholder, and
 * getKey returns it as an IBlameComponent array.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.ProcessTypeCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * This class provides the method to format the metric name
 * for all activities of the business processes
 * 
 *
 */
public class ActivityNameformatter extends WPSNameFormatter 
{
	/**
	 * Shared by every instance of this class, created lazily by getInitialContext on first use and
	 * never reset afterwards.
	 */
	protected static InitialContext minitialContext = null;
	private static final String GET_TOM_METHOD = "getTom";
	/**
	 * Holds a class name, not a method name; it is compared with the runtime class of the Tom
	 * object.
	 */
	private static final String GET_TOM_EXTENDED_METHOD = "com.ibm.bpe.database.TomExtended";
	private static final String GET_ACTIVITY_TEMPLATE_METHOD = "getActivityTemplate";
	private static final String GET_PROCESS_TEMPLATE_B_METHOD = "getProcessTemplateB";
	private static final String GET_DISPLAY_NAME_METHOD = "getDisplayName";
	private static final String GET_NAME_METHOD = "getName";
	private static final String GET_DISPLAY_ID_METHOD = "getDisplayId";
	private static final String GET_VALID_FROM_METHOD = "getValidFrom";
	/**
	 * BUSINESS_PROCESS and BUSINESS_STATE_MACHINE are the list names used as the first path
	 * segment.
	 */
	private static final String BUSINESS_PROCESS = "BusinessProcesses"; 
	private static final String BUSINESS_STATE_MACHINE = "BusinessStateMachines";
	
	public ActivityNameformatter(IAgent agent_) 
	{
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
	protected String WPSNameFormatter_format(String metricName, InvocationData invocationdata) 
	{
		// Starts as the input and is reassigned only once the full name has been built, so any
		// failure along the way returns the metric name unchanged.
		String modifiedString = metricName;
		// Invocation Data Entities
		String _validFrom = null;
		String _componentName = null;
		Class[] parameterTypes = null;
		String listObject = null;
		Object[] args = null;
		Method getProcessTemplateBMethod = null;
		Method getDisplayNameMethod = null;
		Method getDisplayIDMethod = null;
		boolean bsm = false;
		Object pid = null;
		Object processTemplateObject = null;
		
		try
		{
			// Creating InitialContext
        	if (minitialContext == null) getInitialContext();
        	Context context = (Context) minitialContext.lookup("java:comp/env");
        	
        	try 
			{
				// Get the validFrom and componentName
				_validFrom = (String) context.lookup("validFrom");
				// The three lookups run in order inside one try block. A NameNotFoundException on
				// validFrom therefore also leaves the component name and generatedBy null, and a
				// miss on the component name leaves generatedBy null. Those nulls send the code
				// down the process-template fallbacks below.
				_componentName = (String) context.lookup("sca/componentName");
				listObject = (String) context.lookup("wpcCustomProperties/generatedBy");
			} 
			catch (NameNotFoundException nException) 
			{
				listObject = null;
			}
			
			// Get the activityInstance (first argument) and EngineContext (last argument)
			Object activityInstance = invocationdata.getInvocationParameterAsObject(0);
			// At least one invocation parameter is needed; with exactly one, the activity instance
			// and the engine context are the same object.
			int argNumber = invocationdata.getInvocationParameterCount();
			Object EngineContext = invocationdata.getInvocationParameterAsObject(argNumber-1);
			
			// Getting the Tom
			Method getTom = EngineContext.getClass().getMethod(GET_TOM_METHOD,parameterTypes);
			// parameterTypes and args are null, which getMethod and invoke treat as an empty
			// parameter list, so this calls the no-argument getTom().
			Object tom = getTom.invoke(EngineContext,args);
			Class[] actParamTypes = new Class[1];
			actParamTypes[0] = tom.getClass();
			// getMethod matches parameter types exactly. When the Tom object's runtime class is
			// com.ibm.bpe.database.TomExtended, its superclass is used as the parameter type when
			// looking up getActivityTemplate.
			if (actParamTypes[0].getName().equals(GET_TOM_EXTENDED_METHOD))
			{
				actParamTypes[0] = tom.getClass().getSuperclass();
			}
			
			// Getting the activityTemplate
			Method getActivityInstance = activityInstance.getClass().getMethod(GET_ACTIVITY_TEMPLATE_METHOD, actParamTypes);
			Object[] actargs = new Object[1];
			actargs[0] = tom;

			// The Tom object itself is passed as the only argument to getActivityTemplate.
			Object activityTemplate = getActivityInstance.invoke(activityInstance,actargs);
			
			// The process template and its display id are fetched only on this path. When JNDI
			// supplied the component name, pid therefore stays null and the state-machine check
			// below is skipped.
			if (_componentName == null) // Means we failed on context lookup
			{
				// Getting the process template
				getProcessTemplateBMethod = activityTemplate.getClass().getMethod(GET_PROCESS_TEMPLATE_B_METHOD,actParamTypes);
				processTemplateObject = getProcessTemplateBMethod.invoke(activityTemplate,actargs);
				// Getting ProcessTemplateBDisplayName
				getDisplayNameMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_NAME_METHOD,null);
				// The process template's display name becomes the component segment of the path.
				_componentName = (String)getDisplayNameMethod.invoke(processTemplateObject,null);
				// Getting ProcessTemplateBDisplayId
				getDisplayIDMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_ID_METHOD,null);
				pid = getDisplayIDMethod.invoke(processTemplateObject,null);
			}
			
			if (_validFrom == null) // Fall back to the process template's valid-from
			{
				Method getvalidFrom = processTemplateObject.getClass().getMethod(GET_VALID_FROM_METHOD,null);
				// Reaching here with _validFrom null normally means the validFrom lookup threw,
				// which also left _componentName null, so processTemplateObject was set by the
				// branch above. Its valid-from value is turned into text with toString.
				_validFrom = getvalidFrom.invoke(processTemplateObject,null).toString();
			}
			
			// Getting the activity name
			Method getDisplayName = activityTemplate.getClass().getMethod(GET_DISPLAY_NAME_METHOD,parameterTypes);
			String dispName = (String)getDisplayName.invoke(activityTemplate,args);
			// When the activity template has no display name, its getName value is used instead.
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
				// A generatedBy value is pluralised by appending "s", so "Widget" becomes
				// "Widgets"; without the property the list is BusinessProcesses.
				listObject += "s";
			}
			
			if (pid != null){
				// isProcessBSM returns a Boolean that may be null. Only an explicit true moves the
				// activity under BusinessStateMachines, which overrides the list chosen from
				// generatedBy.
				Boolean bsmObj = ProcessTypeCache.getPreInitializedInstance().isProcessBSM(pid.toString());
				if (bsmObj != null && bsmObj.booleanValue() == true){
					listObject = BUSINESS_STATE_MACHINE;
				}
			}
			
			// Every probed method other than doActivate (compared ignoring case) gets "_Response"
			// appended to the activity name, so the two kinds of call report under separate names.
			if (!invocationdata.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase("doActivate"))
			{
				dispName += "_"+"Response";
			}
			// Example: no generatedBy property, component "OrderFlow", activity "Approve", probed
			// on a method other than doActivate. The text passed to stringReplace for {actname} is
			// then "BusinessProcesses|OrderFlow|Activities|Approve_Response".
			modifiedString = stringReplace(modifiedString, "{actname}", listObject+"|"+_componentName+"|"+ "Activities" +"|"+dispName);
			// Replace ':' in the metric name
			if(modifiedString!=null)
			{
				// replaceAll takes a regular expression, but ":" has no special meaning in one.
				// Every colon anywhere in the metric name, including inside component or activity
				// names, becomes an underscore, so "Order:Flow" reports as "Order_Flow".
				modifiedString=modifiedString.replaceAll(":", "_");
			}
			
		}
		catch(Exception exception) 
		{
			// Any naming, reflection or cast failure is reported under the
			// WProcServer_Error_BPName key, and the input metric name is returned unchanged.
			getModuleFeedbackChannel().handleError("WProcServer_Error_BPName" , exception);
		}
		
		return modifiedString;
	}
	
	/**
	 * Looks up generatedBy on its own and applies the same default and pluralising as the
	 * formatting methods. A NamingException is printed to standard error and then treated like a
	 * missing value.
	 */
	private String getListObject(Context context) 
	{
		String listObject = null;
	    try 
		{
			listObject = (String) context.lookup("wpcCustomProperties/generatedBy");
		} 
	    catch (NamingException e) { e.printStackTrace(); }
		if (listObject == null){
			listObject = BUSINESS_PROCESS;
		}
		else{
			listObject += "s";
		}
		return listObject;
	}
	
	
	/**
	 * Follows the same reflection chain as far as the activity name, passing the Tom object's
	 * runtime class directly as the getActivityTemplate parameter type. Reflection exceptions
	 * propagate to the caller rather than being caught.
	 */
	private String getDisplayName(InvocationData invocationdata, Class[] parameterTypes, Object[] args ) throws 
				NoSuchMethodException, IllegalAccessException,InvocationTargetException{
		
		// Get the activityInstance (first argument) and EngineContext (last argument)
		Object activityInstance = invocationdata.getInvocationParameterAsObject(0);
		int argNumber = invocationdata.getInvocationParameterCount();
		Object EngineContext = invocationdata.getInvocationParameterAsObject(argNumber-1);
		
		// Getting the Tom
		Method getTom = EngineContext.getClass().getMethod(GET_TOM_METHOD,parameterTypes);
		Object tom = getTom.invoke(EngineContext,args);
		Class[] actParamTypes = new Class[1];
		actParamTypes[0] = tom.getClass();
		
		// Getting the activityTemplate
		Method getActivityInstance = activityInstance.getClass().getMethod(GET_ACTIVITY_TEMPLATE_METHOD, actParamTypes);
		Object[] actargs = new Object[1];
		actargs[0] = tom;
		Object activityTemplate = getActivityInstance.invoke(activityInstance,actargs);
			
		// Getting the activity name
		Method getDisplayName = activityTemplate.getClass().getMethod(GET_DISPLAY_NAME_METHOD,parameterTypes);
		String dispName = (String)getDisplayName.invoke(activityTemplate,args);
		if (dispName == null)
		{
			Method getName = activityTemplate.getClass().getMethod(GET_NAME_METHOD,parameterTypes);
			dispName = (String)getName.invoke(activityTemplate,args);
		}
		
		if (!invocationdata.getProbeInformation().getProbeIdentification().getProbeMethodName().equalsIgnoreCase("doActivate"))
		{
			dispName += "_"+"Response";
		}
		
		return dispName;
	}
	

	/**
	 * Callers test for null before calling, which skips the lock once the context exists. The
	 * recheck under the class lock means threads that race here still create only one
	 * InitialContext.
	 */
	private static synchronized void getInitialContext() throws NamingException 
	{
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
   * Runs the same JNDI lookups and reflection as WPSNameFormatter_format, but returns the path
   * pieces as an IBlameComponent instead of writing them into a string.
   */
  public IBlameComponent getKey(IModuleFeedbackChannel imodulefeedbackchannel, String name, InvocationData invocationdata)
  {
		// Invocation Data Entities
		String _validFrom = null;
		String _componentName = null;
		Class[] parameterTypes = null;
		String listObject = null;
		Object[] args = null;
		Method getProcessTemplateBMethod = null;
		Method getDisplayNameMethod = null;
		Method getDisplayIDMethod = null;
		boolean bsm = false;
		Object pid = null;
		Object processTemplateObject = null;
		
		try
		{
			// Creating InitialContext
        	if (minitialContext == null) getInitialContext();
        	Context context = (Context) minitialContext.lookup("java:comp/env");
        	
        	try 
			{
				// Get the validFrom and componentName
				_validFrom = (String) context.lookup("validFrom");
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
			// Same TomExtended superclass adjustment as in WPSNameFormatter_format, needed for the
			// same exact-type getMethod lookup.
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
				getProcessTemplateBMethod = activityTemplate.getClass().getMethod(GET_PROCESS_TEMPLATE_B_METHOD,actParamTypes);
				processTemplateObject = getProcessTemplateBMethod.invoke(activityTemplate,actargs);
				getDisplayNameMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_NAME_METHOD,null);
				_componentName = (String)getDisplayNameMethod.invoke(processTemplateObject,null);
				// Getting ProcessTemplateBDisplayId
				getDisplayIDMethod = processTemplateObject.getClass().getMethod(GET_DISPLAY_ID_METHOD,null);
				pid = getDisplayIDMethod.invoke(processTemplateObject,null);
			}
			
			if (_validFrom == null) // Fall back to the process template's valid-from
			{
				Method getvalidFrom = processTemplateObject.getClass().getMethod(GET_VALID_FROM_METHOD,null);
				_validFrom = getvalidFrom.invoke(processTemplateObject,null).toString();
			}
			
			// Getting the activity name
			Method getDisplayName = activityTemplate.getClass().getMethod(GET_DISPLAY_NAME_METHOD,parameterTypes);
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
			// The caller's name comes first, followed by the four segments that the format method
			// joins with "|". No {actname} substitution and no colon replacement happen here.
			return ABlameComponent.getArrayInstance(new Object[] {name, listObject, _componentName, "Activities" , dispName});			
		}
		catch (Throwable e) 
		{
			// Catches Throwable rather than just Exception, reports it to the channel passed in
			// rather than this formatter's own channel, and returns null as the key.
			imodulefeedbackchannel.error(e);			
			return null;
		}
  }

}
