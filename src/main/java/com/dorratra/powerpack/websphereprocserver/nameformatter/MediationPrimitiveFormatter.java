/*
 * Builds blame keys for individual mediation primitives on top of the mediation flow formatter.
 * The primitive's display name and type name are read reflectively from the element metadata of
 * the traced object itself. The component and module names still come from the inherited lookups
 * on the invocation parameters. The operation name is fixed, so no flow key conversion runs for
 * primitives.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MediationPrimitiveFormatter extends MediationFlowFormatter {

	public MediationPrimitiveFormatter(IAgent agent){
		super(agent);
	}
	

	/**
	 * This override also means no "mediationflowoperation" entry is stored, even when the
	 * inherited getKey calls it.
	 */
	public String getOperationName(InvocationData data){
		return "UnknownOperationName";
	}
	

	public String getPrimitiveName(InvocationData data){

		String primitiveName=null;
		Object javaMediationPrimitive=data.getInvocationObject();
		Object primitivemetadata=null;
		try {
			// getPrimitiveName and getPrimitiveType each fetch the element metadata, so getKey
			// makes two metadata calls per invocation.
			primitivemetadata=WESBUtils.invokeMethodOnObject(javaMediationPrimitive, "getElementMetadata");
			primitiveName=(String)WESBUtils.invokeMethodOnObject(primitivemetadata, "getDisplayName");;
		}catch (Throwable t){
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Primitive_Name", t);
		}
		return (primitiveName==null ? "UnknownPrimitiveName" : primitiveName);
	}
	

	public String getPrimitiveType(InvocationData data){
		String primitiveType=null;
		Object javaMediationPrimitive=data.getInvocationObject();
		Object primitivemetadata=null;
		try {
			primitivemetadata=WESBUtils.invokeMethodOnObject(javaMediationPrimitive, "getElementMetadata");
			primitiveType=(String)WESBUtils.invokeMethodOnObject(primitivemetadata, "getName");
			if (primitiveType!=null && primitiveType.equals("")){
			 
			}
		}catch (Throwable t){
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Primitive_Type", t);
		}
		// Null falls back to UnknownPrimitiveType; an empty name is returned unchanged.
		return (primitiveType==null ? "UnknownPrimitiveType" : primitiveType);
	}
	

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricPattern, InvocationData invocationData) {
		// The primitive is nested under its flow: pattern, primitive name, type and the
		// MediationPrimitives label come first, then operation, component, module and the
		// MediationFlows and WESB labels. Unlike the flow key, there is no flow type element.
		return ABlameComponent.getArrayInstance(new Object[] {metricPattern, getPrimitiveName(invocationData), getPrimitiveType(invocationData), "MediationPrimitives", getOperationName(invocationData), getComponentName(invocationData), getModuleName(invocationData), "MediationFlows", "WESB" });
	}
}
