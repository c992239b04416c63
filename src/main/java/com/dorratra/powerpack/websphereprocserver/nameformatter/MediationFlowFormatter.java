/*
 * Derives mediation flow module, component and operation names from a traced mediation flow
 * invocation and combines them into a blame key. The module and component names come from
 * reflective calls on the third invocation parameter. The operation name comes from converting the
 * first parameter, a mediation flow key, through a server utility class method chosen by the
 * probed method name. getComponentName and getOperationName also store underscore-escaped copies
 * of their results in the invocation data under "mediationflow" and "mediationflowoperation", so
 * getKey leaves those entries behind.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MediationFlowFormatter extends WESBFormatter {

	public MediationFlowFormatter(IAgent agent){
		super(agent);
	}
	

	public String getModuleName(InvocationData data){
		String modulename=null;
		try{
			// Index 2 is read as the flow action factory. Any failure, including a missing
			// getModuleName method, is reported and falls back to UnknownModuleName.
			Object flowActionFactory =  data.getInvocationParameterAsObject(2);
			modulename=(String)WESBUtils.invokeMethodOnObject(flowActionFactory, "getModuleName");
		}catch (Throwable t){
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Module_Name", t);
		}
		// Only null triggers the fallback; an empty module name is returned as is, unlike the
		// component name below.
		return (modulename==null ? "UnknownModuleName" : modulename);
	}
	

	public String getComponentName(InvocationData data){
		String componentname=null;
		try{
			Object flowActionFactory = data.getInvocationParameterAsObject(2);
			componentname=(String)WESBUtils.invokeMethodOnObject(flowActionFactory, "getComponentName");
		} catch (Throwable bomb) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Mediation_Component_Name", bomb);
		}
		// Colons become underscores only in the stored copy, so "a:b" is stored as "a_b" but
		// returned as "a:b".
		if (componentname==null || componentname.equals(""))
			componentname="UnknownComponentName";
		data.put("mediationflow", componentname.replaceAll(":", "_")); 
		return componentname;
	}
	
	public String getOperationName(InvocationData data){
		String operationName=null;
		try { 
			Class sIBXKeyConverter=null;
			Class mediationFlowKey=null;
			// Both server classes are loaded by name through the thread context class loader,
			// without running their static initialisers.
			ClassLoader appserverclassloader = Thread.currentThread().getContextClassLoader();
			sIBXKeyConverter=Class.forName("com.ibm.ws.sibx.scax.mediation.engine.utils.SIBXKeyConverter", false, appserverclassloader);
			mediationFlowKey=Class.forName("com.ibm.wsspi.sibx.mediation.flow.MediationFlowKey", false, appserverclassloader);
			Object mediationFlowKeyobj = data.getInvocationParameterAsObject(0);
			// The probe method name selects the converter method that turns the MediationFlowKey
			// into a flow-specific key. Any other probe name leaves operationName null, which then
			// becomes UnknownOperationName.
			String probemethodname= data.getProbeInformation().getProbeIdentification().getProbeMethodName();
			if(probemethodname.equals("invokeRequestFlow")){
				Object requestflowkey=WESBUtils.invokeMethodOnClass(sIBXKeyConverter, "getSIBXRequestFlowKey", new Class[] {mediationFlowKey}, new Object[]{mediationFlowKeyobj});
				operationName=(String)WESBUtils.invokeMethodOnObject(requestflowkey, "getOperationName");
			}else if(probemethodname.equals("invokeResponseFlow")){
				Object requestflowkey=WESBUtils.invokeMethodOnClass(sIBXKeyConverter, "getSIBXResponseFlowKey", new Class[]{mediationFlowKey}, new Object[]{mediationFlowKeyobj});
				operationName=(String)WESBUtils.invokeMethodOnObject(requestflowkey, "getOperationName");
			}else if(probemethodname.equals("invokeEventFlow")){
				Object requestflowkey=WESBUtils.invokeMethodOnClass(sIBXKeyConverter, "getSIBXEventFlowKey", new Class[] {mediationFlowKey}, new Object[] {mediationFlowKeyobj});
				operationName=(String)WESBUtils.invokeMethodOnObject(requestflowkey, "getOperationName");
			}else if(probemethodname.equals("invokeFaultFlow")){
				Object requestflowkey=WESBUtils.invokeMethodOnClass(sIBXKeyConverter, "getSIBXFaultFlowKey", new Class[]{mediationFlowKey}, new Object[]{mediationFlowKeyobj});
				operationName=(String)WESBUtils.invokeMethodOnObject(requestflowkey, "getOperationName");
			}
			 
		} catch (Throwable bomb) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_Operation_Name", bomb);
		}		
		operationName=(operationName==null ? "UnknownOperationName" : operationName);
		
		data.put("mediationflowoperation", operationName.replaceAll(":", "_")); 
		return operationName;
	}
	

	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricPattern, InvocationData invocationData){
		String operationType=null;
		// For an unrecognised probe method, operationType stays null and is still placed as the
		// last key element.
		String probemethodname= invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
		if(probemethodname.equals("invokeRequestFlow")){
			operationType="RequestFlow";
		}else if(probemethodname.equals("invokeResponseFlow")){
			operationType="ResponseFlow";
		}else if(probemethodname.equals("invokeEventFlow")){
			operationType="EventFlow";
		}else if(probemethodname.equals("invokeFaultFlow")){
			operationType="FaultFlow";
		}
		// The element order is pattern, operation, component, module, then the fixed
		// MediationFlows and WESB labels, then the flow type.
		return ABlameComponent.getArrayInstance(new Object[] {metricPattern, getOperationName(invocationData), getComponentName(invocationData), getModuleName(invocationData), "MediationFlows", "WESB", operationType });
	}
}
