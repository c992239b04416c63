/*
 * Names adapter record metrics by asking the second invocation parameter for its record name
 * through reflection. Both the format hook and getKey call getRecordName, which substitutes
 * UNKNOWN_RECORD when the parameter reports null. Both also store the underscore-escaped name
 * under "adapternode" in the invocation data for the process flow map. The format hook replaces
 * the {recordname} placeholder, while getKey returns a two-part blame component of the pattern and
 * the record name.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RecordNameformatter extends WPSNameFormatter {

	/**
	 * Used as both the placeholder replacement and the adapternode value when the parameter
	 * reports no record name.
	 */
	public static String UNKNOWN_RECORD = "Unkown Record Name";

	public RecordNameformatter(IAgent agent){
		super(agent);
	}
	
	
	public String WPSNameFormatter_format(String metricName, InvocationData invocationdata){
		
		String modifiedString=metricName;
		
		try {
			String recordName=getRecordName(invocationdata);
			modifiedString = stringReplace(modifiedString, ("{"+"recordname"+"}"),recordName);
			// If getRecordName throws, neither the replacement nor the adapternode entry happens,
			// and the original name is returned.
			if (modifiedString!=null)
				modifiedString = modifiedString.replaceAll(":", "_");
			//setting the node's name (used for the process flow map algorithm)
			invocationdata.put("adapternode", recordName.replaceAll(":", "_"));
		} catch (Exception exception) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_RecordName", exception);
		}

		return modifiedString;
	}

	private String getRecordName(InvocationData invocationdata) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Class[] parameterTypes = null;
		Object obj =  invocationdata.getInvocationParameterAsObject(1);

		// getMethod with a null parameter type array finds the public no-argument getRecordName. A
		// null parameter makes obj.getClass() throw, and both callers catch that.
		Method recordNameMethod = obj.getClass().getMethod("getRecordName", (parameterTypes));
		String recordName = (String) recordNameMethod.invoke(obj, parameterTypes);

		if(recordName == null) {

			getModuleFeedbackChannel().debug("RecordNameformatter - No Record Name found for this invocation");
			getModuleFeedbackChannel().debug("RecordNameformatter - using the \"Unkown Record Name\" as replacement for {recordName}");
			recordName = UNKNOWN_RECORD;
		}

		return recordName;
	}

	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int logoutput, InvocationData invocationData) {

		return null;

 	}

	/**
	 * Failures are reported to the caller's feedback channel rather than the formatter's own, and
	 * yield a null key.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricPattern, InvocationData invocationData) {
		
		try {
			String recordName=getRecordName(invocationData);
			//setting the node's name (used for the process flow map algorithm)
			invocationData.put("adapternode", recordName.replaceAll(":", "_"));
			return ABlameComponent.getArrayInstance(new Object[]{metricPattern,recordName});
		} catch (Exception e) {
			feedbackChannel.error(e);
		}
		return null;
	}

}
