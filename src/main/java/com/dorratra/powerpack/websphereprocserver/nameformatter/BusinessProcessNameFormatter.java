/*
 * Resolves a process invocation's display name and whether it runs as a business process or a
 * business state machine, then uses them to fill metric-path placeholders and to build a blame
 * key. format and getKey share one path. They reuse the type and name already cached in the
 * InvocationData. Otherwise they read getDisplayName() from parameter 0 and getTargetMeta() from
 * parameter 1 by reflection, then cache the results under the same keys plus the processnode*
 * keys. The two Method handles are instance fields filled on first use and reused afterwards.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.WPSCustomFeedBackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class BusinessProcessNameFormatter extends WPSNameFormatter
{
	/**
	 * These are no-argument method names resolved by reflection; display name is read from
	 * parameter 0 and target meta from parameter 1.
	 */
	private static final String GET_DISPLAY_NAME_METHOD = "getDisplayName" ; // BPEL Display Name
	private static final String GET_TARGET_META_METHOD = "getTargetMeta" ; // BPEL Type : BSM Type
	/**
	 * This is compared with the exact runtime class name of the target meta object to detect a
	 * state machine.
	 */
	private static final String GET_ADAPTIV_IMPL_CLASS = "com.ibm.wbit.sca.scdl.ae.impl.AdaptiveEntityImplementationImpl"; //BSM Class
	private static final String GET_VALID_FROM_METHOD = "getValidFrom" ; // Time reference
	//Reflection java.lang.reflect.Method
	private Method fGetTargetMetaMethod = null;
	/**
	 * Looked up once from the class of parameter 0 on the first call and reused for all later
	 * calls.
	 */
	private Method fGetDisplayNameMethod = null;

	public BusinessProcessNameFormatter( IAgent agent )
	{
		super(agent);
	}

	/**
	 * For example, WPS|{processname} for a state machine named Pay:Flow becomes
	 * WPS|{processtype}|{processname} and then WPS|BusinessStateMachines|Pay_Flow.
	 */
	protected String WPSNameFormatter_format( String metricName, InvocationData invocationdata) {
		String modifiedString = metricName;
		Class invokationObjectClass = null;
		Class targetMetaObjectClass = null ;
		String bpelName = null ;
		String processType = null ;
		boolean isBSM = false;

		// A template that already names {processtype} is left as it is; otherwise {processtype} is
		// inserted directly before {processname}.
		if (!(modifiedString.trim().contains("{processtype}"))) {
		  modifiedString = stringReplace(
					modifiedString,
					"{processname}",
					"{processtype}|{processname}");
		}

		try
		{
			// Values cached on this invocation by an earlier format or getKey call are reused
			// without any reflection.
			processType = (String) invocationdata.get("com.dorratra.introscope.wps.processtype");
			bpelName = (String) invocationdata.get("com.dorratra.introscope.wps.processname");
			Object invokationObject = invocationdata.getInvocationParameterAsObject(0);
			// A null parameter 0 throws here, so neither placeholder is replaced.
			invokationObjectClass = invokationObject.getClass();
			if ((null == processType) ||
			    (null == bpelName)
					) {
				//Log debug
				getModuleFeedbackChannel().debug(WPSCustomFeedBackChannel.getModule(), "BusinessProcessNameFormatter:"+invokationObjectClass.getName());
				// Unlike the time variant, the name is cached with any colons intact; only the
				// finished metric string is cleaned below.
				bpelName = getBPELName(invocationdata);
				//Check whether this wAs a BSM
				isBSM = isBSM(invocationdata);
				// Node type code 10 is stored for a state machine and 4 for a business process,
				// together with the type label.
				if (isBSM) {
					processType = "BusinessStateMachines";
					invocationdata.put("processnodetype", "10");
					invocationdata.put("com.dorratra.introscope.wps.processtype", "BusinessStateMachines");
					} else {
					processType = "BusinessProcesses";
					invocationdata.put("processnodetype", "4");
					invocationdata.put("com.dorratra.introscope.wps.processtype", "BusinessProcesses");
					}
				invocationdata.put("processnodeval", bpelName);
				invocationdata.put("com.dorratra.introscope.wps.processname", bpelName);
				}
			modifiedString = stringReplace(modifiedString, "{processname}", bpelName);
			modifiedString = stringReplace(modifiedString, "{processtype}", processType);
		}
		catch (Exception bomb)
		{
			// On failure the metric name is still returned, with any placeholder not yet replaced
			// left in place.
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Operation_Name", bomb);
		}

		// Prevent Bad Characters in Metric Names
		if (modifiedString != null) {
			modifiedString = modifiedString.replaceAll(":", "_");
			}

		return modifiedString;
	}

	public Object getObjectKey( IModuleFeedbackChannel feedbackChannel, int index, InvocationData invocationdata )
	{
		return null;
	}

	/**
	 * Returns the getDisplayName() result of parameter 0 as it is, which may be null.
	 */
	private String getBPELName(InvocationData data) throws Exception {

		String bpelName = null ;
		Object firstParam = data.getInvocationParameterAsObject(0);

		//Get the Display Name Method
		if (fGetDisplayNameMethod == null) {
			// A null parameter-type array selects the no-argument method.
			fGetDisplayNameMethod = firstParam.getClass().getMethod(GET_DISPLAY_NAME_METHOD, null);
			}
		bpelName = (String) fGetDisplayNameMethod.invoke(firstParam, null);

		return bpelName;

	}

	/*
	 * <p>This method checks wether this was a BPC or a BSM
	 *
	 * @param data
	 * @return true : it was a BSM
	 * @throws Exception - bomb
	 */
	private  boolean isBSM(InvocationData data) throws Exception {
	    //Process If Meta Hit
		boolean isBSM = false ;

		Object firstParam = null ;
		Object firstParamMetaObject = null;

		// The target meta object comes from parameter 1, not parameter 0.
		firstParam = data.getInvocationParameterAsObject(1);
		if (fGetTargetMetaMethod == null) {
			fGetTargetMetaMethod = firstParam.getClass().getMethod(GET_TARGET_META_METHOD, null);
			// setAccessible lets the cached handle be invoked even when its declaring class is not
			// public.
			fGetTargetMetaMethod.setAccessible(true);
			}

		firstParamMetaObject = fGetTargetMetaMethod.invoke(firstParam, null);

		if (firstParamMetaObject.getClass().getName().equals(GET_ADAPTIV_IMPL_CLASS)) {
			//Is BSM Process
			isBSM =  true ;
			}

		return isBSM;
	}

	/**
	 * Builds a two-part blame key of process type and display name; the passed name is not
	 * included. Parameter 0 is read before the inner try, so a failure there reaches the passed
	 * channel rather than the module channel. In both cases the result is null.
	 */
	public IBlameComponent getKey(
			IModuleFeedbackChannel feedbackChannel,
			String name,
			InvocationData data)
	{
		try{
		Class invokationObjectClass = null;
		Class targetMetaObjectClass = null;
		String bpelName = null ;
		String processType = null ;
		boolean isBSM = false;

		Object invokationObject = data.getInvocationParameterAsObject(0);
		invokationObjectClass = invokationObject.getClass();

		try
		{
			processType = (String) data.get("com.dorratra.introscope.wps.processtype");
			bpelName = (String) data.get("com.dorratra.introscope.wps.processname");
			if ((null == processType) ||
			    (null == bpelName)
					) {
				//Log debug
				getModuleFeedbackChannel().debug(WPSCustomFeedBackChannel.getModule(), "BusinessProcessNameFormatter:"+invokationObjectClass.getName());
				bpelName = getBPELName(data);
				//Check whether this wAs a BSM
				isBSM = isBSM(data);
				if (isBSM) {
					processType = "BusinessStateMachines";
					data.put("processnodetype", "10");
					data.put("com.dorratra.introscope.wps.processtype", "BusinessStateMachines");
					} else {
					processType = "BusinessProcesses";
					data.put("processnodetype", "4");
					data.put("com.dorratra.introscope.wps.processtype", "BusinessProcesses");
					}
				data.put("processnodeval", bpelName);
				data.put("com.dorratra.introscope.wps.processname", bpelName);
				}
			return ABlameComponent.getArrayInstance(
				new Object[] {
						processType,
						bpelName
						});
		} catch (Exception bomb) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Operation_Name", bomb);
			return null;
		}
		}catch (Throwable ex){
			feedbackChannel.error(ex);
		return null;

		}
	}

}
