/*
 * Builds a process-level metric path and blame key for a process invocation, labelled by its
 * display name joined to its valid-from value and by whether it runs as a business process or a
 * business state machine. Both format and getKey first read the type and name already cached in
 * the InvocationData. Only when one of them is missing do they resolve both by reflection on
 * invocation parameters 0 and 1, then write them back under those keys and the processnode* keys.
 * The reflective Method handles are instance state, looked up on first use and reused on every
 * later call.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.WPSCustomFeedBackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class BusinessProcessNameAndTimeFormatter extends WPSNameFormatter
{
	/**
	 * These are names of no-argument methods found by reflection: display name and valid-from are
	 * read from parameter 0, and target meta from parameter 1.
	 */
	private static final String GET_DISPLAY_NAME_METHOD = "getDisplayName" ; // BPEL Display Name
	private static final String GET_TARGET_META_METHOD = "getTargetMeta" ; // BPEL Type : BSM Type
	/**
	 * This is matched against the exact runtime class name of the target meta object, so a
	 * subclass of it does not count as a state machine.
	 */
	private static final String GET_ADAPTIV_IMPL_CLASS = "com.ibm.wbit.sca.scdl.ae.impl.AdaptiveEntityImplementationImpl"; //BSM Class
	private static final String GET_VALID_FROM_METHOD = "getValidFrom" ; // Time reference
	//Reflection java.lang.reflect.Method
	private Method fGetTargetMetaMethod = null;
	/**
	 * Looked up once from the class of parameter 0 on the first call and reused afterwards, like
	 * the other handles.
	 */
	private Method fGetDisplayNameMethod = null;
	private Method fGetValidFromMethod = null;

	public BusinessProcessNameAndTimeFormatter( IAgent agent )
	{
		super(agent);
	}

	/**
	 * Fills {processtype} and {processname} in the metric name. For example, WPS|{processname}
	 * becomes WPS|{processtype}|{processname}; with display name Order and valid-from X:Y, it ends
	 * as WPS|BusinessProcesses|Order_X_Y.
	 */
	protected String WPSNameFormatter_format( String metricName, InvocationData invocationdata) {
		String modifiedString = metricName;
		Class invokationObjectClass = null;
		String bpelNameWithTime = null ;
		String processType = null ;
		boolean isBSM = false;

		if (!(modifiedString.trim().contains("{processtype}"))) {
		  modifiedString = stringReplace(
					modifiedString,
					"{processname}",
					"{processtype}|{processname}");
		}

		try
		{
			// Values cached on this invocation by an earlier format or getKey call are reused,
			// which skips all reflection.
			processType = (String) invocationdata.get("com.dorratra.introscope.wps.processtype");
			bpelNameWithTime = (String) invocationdata.get("com.dorratra.introscope.wps.processname");
			// The class of parameter 0 is only used in the debug message, but a null parameter 0
			// throws here and skips every replacement.
			Object invokationObject = invocationdata.getInvocationParameterAsObject(0);
			invokationObjectClass = invokationObject.getClass();
			if ((null == processType) ||
			    (null == bpelNameWithTime)
					) {
				//Log debug
				getModuleFeedbackChannel().debug(WPSCustomFeedBackChannel.getModule(), "BusinessProcessNameAndTimeFormatter:"+invokationObjectClass.getName());
				// Colons become underscores before caching, so the stored name matches the final
				// metric segment; getKey stores its result without this step.
				bpelNameWithTime = getBPELNameWithTime(invocationdata);
				//Replace : with _
				bpelNameWithTime = bpelNameWithTime.replaceAll(":", "_");
				//Check whether this wAs a BSM
				isBSM = isBSM(invocationdata);
				// Node type code 10 is stored for a state machine and 4 for a business process,
				// together with the matching type label.
				if (isBSM) {
					processType = "BusinessStateMachines";
					invocationdata.put("processnodetype", "10");
					invocationdata.put("com.dorratra.introscope.wps.processtype", "BusinessStateMachines");
					} else {
					processType = "BusinessProcesses";
					invocationdata.put("processnodetype", "4");
					invocationdata.put("com.dorratra.introscope.wps.processtype", "BusinessProcesses");
					}
				invocationdata.put("processnodeval", bpelNameWithTime);
				invocationdata.put("com.dorratra.introscope.wps.processname", bpelNameWithTime);
				}

			modifiedString = stringReplace(modifiedString, "{processname}", bpelNameWithTime);
			modifiedString = stringReplace(modifiedString, "{processtype}", processType);
		}
		catch (Exception bomb)
		{
			// On failure the name is still returned, with any placeholder not yet replaced left in
			// place.
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Operation_Name", bomb);
		}

		// Prevent Bad Characters in Metric Names
		if (modifiedString != null) {
			// This applies to the whole path, including text outside the placeholders.
			modifiedString = modifiedString.replaceAll(":", "_");
			}

		return modifiedString;
	}

	/**
	 * Returns no object key for any index.
	 */
	public Object getObjectKey( IModuleFeedbackChannel feedbackChannel, int index, InvocationData invocationdata )
	{
		return null;
	}

	/**
	 * Joins the getDisplayName() and getValidFrom() results of parameter 0 with an underscore; a
	 * null valid-from value throws at toString and is handled by the caller's catch.
	 */
	private String getBPELNameWithTime(InvocationData data) throws Exception {

		String bpelName = null ;
		String validFrom = null;
		Object firstParam = data.getInvocationParameterAsObject(0);

		//Get the Display Name Method
		if (fGetDisplayNameMethod == null) {
			// A null parameter-type array selects the no-argument method.
			fGetDisplayNameMethod = firstParam.getClass().getMethod(GET_DISPLAY_NAME_METHOD, null);
			}
		bpelName = (String) fGetDisplayNameMethod.invoke(firstParam, null);

		//Get the Valid From Method
		if (fGetValidFromMethod == null) {
			fGetValidFromMethod = firstParam.getClass().getMethod(GET_VALID_FROM_METHOD, null);
			}
		validFrom = fGetValidFromMethod.invoke(firstParam, null).toString();

		return bpelName + "_" + validFrom;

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

		// Parameter 1, not 0, supplies the target meta object, and the runtime class of that
		// object decides the case.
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
	 * Returns a three-part blame key: the given name, the process type and the name with time,
	 * resolved as in format. Unlike format, colons in the resolved name are kept, both in the key
	 * and in what is cached. An Exception is reported on the module channel and gives null; any
	 * other Throwable goes to the passed channel and also gives null.
	 */
	public IBlameComponent getKey(
			IModuleFeedbackChannel feedbackChannel,
			String name,
			InvocationData data)
	{
		try{
		Class invokationObjectClass = null;
		String bpelNameWithTime = null ;
		String processType = null ;
		boolean isBSM = false;

		try
		{
			processType = (String) data.get("com.dorratra.introscope.wps.processtype");
			bpelNameWithTime = (String) data.get("com.dorratra.introscope.wps.processname");
			Object invokationObject = data.getInvocationParameterAsObject(0);
			invokationObjectClass = invokationObject.getClass();
			if ((null == processType) ||
			    (null == bpelNameWithTime)
					) {
				//Log debug
				getModuleFeedbackChannel().debug(WPSCustomFeedBackChannel.getModule(), "BusinessProcessNameAndTimeFormatter:"+invokationObjectClass.getName());
				bpelNameWithTime = getBPELNameWithTime(data);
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
				data.put("processnodeval", bpelNameWithTime);
				data.put("com.dorratra.introscope.wps.processname", bpelNameWithTime);
				}
			return ABlameComponent.getArrayInstance(
				new Object[] {
						name,
						processType,
						bpelNameWithTime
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
