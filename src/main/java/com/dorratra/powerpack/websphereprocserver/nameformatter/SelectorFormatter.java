/*
 * Names selector metrics from the traced SCA invocation. The component name is the second
 * invocation parameter, and the selector name is the first non-null of the target object's
 * reference, import and export names. The format hook fills {componentname} and {selector}, then
 * turns colons into underscores. getKey places the same two names after the metric pattern in a
 * blame component. Neither path writes to the invocation data.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.KWESBConstants;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class SelectorFormatter extends WPSNameFormatter implements KWESBConstants{

	public SelectorFormatter(IAgent agent){
		super(agent);
	}
	

	protected String WPSNameFormatter_format(String name, InvocationData data ) {
		// A null name skips both lookups, so no errors are reported for it.
		if (name!=null){
			String componentname=getComponentName(data);
			name = stringReplace (name, "{componentname}", componentname);
			String selector=getSelectorName(data);
			name = stringReplace (name, "{selector}", selector);
			if (name!=null)
				name = name.replaceAll(":", "_");
		}
		return name;
	}
	
	

	private String getSelectorName(InvocationData data){ 
		String selector=null;
		try{
			Object scainvocationtarget=data.getInvocationObject();
			// Lookups stop at the first non-null result. If all three return null without
			// throwing, null is returned and no fallback is applied.
			selector=(String)WESBUtils.invokeMethodOnObject(scainvocationtarget, "getReferenceName");
			if (selector==null)
				selector=(String)WESBUtils.invokeMethodOnObject(scainvocationtarget, "getImportName");
			if (selector==null)
				selector=(String)WESBUtils.invokeMethodOnObject(scainvocationtarget, "getExportName");
		} catch (Throwable t) {
			// The fallback applies only when a call throws, and it keeps any selector found before
			// the failure.
			if (selector==null || selector.equals(""))
				selector="UnknownSelectorName";
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Selector_Name", t);
		}
		return selector;
	}
	

	private String getComponentName(InvocationData data){
		String componentname=null;
		try{
			 // A non-String second parameter throws a ClassCastException here and yields
			 // UnknownComponentName; a null or empty parameter is returned as is.
			 componentname=(String)data.getInvocationParameterAsObject(1); // theComponentName
			 
		}catch (Throwable t){
			if (componentname==null || componentname.equals(""))
				componentname="UnknownComponentName";
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Selector_Component_Name", t);
		}
		return componentname;
	}
	

	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int i, InvocationData invocationData) {
		return null;
    }
	

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricPattern, InvocationData invocationData) {
		// Unlike the format hook, colons are left in both names here.
		return ABlameComponent.getArrayInstance(new Object[]{metricPattern, getComponentName(invocationData), getSelectorName(invocationData)});
	}
}
