/*
 * Records call-count and response-time metrics for one configured service, and turns on activity
 * error logging in WmCache when that service, or "wm.tn:receive", starts. Both trace callbacks
 * compare the invocation object's string form with the "service" parameter. Start stores the
 * wall-clock start time that finish later reads as the elapsed time. On a match, finish counts a
 * response and records the elapsed time under the formatted component name. Unless WmCache reports
 * asynchronous execution, it records both again under the ParentResource parameter.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.util.properties.AttributeListing;

public class TNFlowServiceBlameTracer extends ASingleInstanceTracerFactory{
	/**
	 * Keys passed to getParameter; RPIMetric and ARTMetric supply metric-name suffixes and
	 * ParentResource supplies a second metric prefix.
	 */
	public static final String kRPIMetric = "RPIMetric";
	public static final String kARTMetric = "ARTMetric";
	public static final String kService = "service";	
	public static final String kParentResource = "ParentResource";
	public static final String kMetricSeperator = ":";
	
	public TNFlowServiceBlameTracer(IAgent agent, AttributeListing m_parameters, ProbeIdentification p,
			Object tracedObject) {
		super(agent, m_parameters, p, tracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		try {
			String strFlowServiceName = getParameter(kService);
	
			Object objInvocationObject  = data.getInvocationObject();
			if(objInvocationObject != null){
				String strFlowServiceNameFound = objInvocationObject.toString();
			
				// Other invocations reaching this probe are ignored, so only the configured
				// service produces metrics.
				if(strFlowServiceName.equals(strFlowServiceNameFound)){
	
					DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
					String componentname = formatParameterizedName(data);
					// For example, component "Flow" and an RPIMetric value of "Responses Per
					// Interval" give "Flow:Responses Per Interval".
					String strRPIMetricname = componentname + kMetricSeperator + getParameter(kRPIMetric); 
					factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
					
					// The parent-resource roll-up is recorded only for synchronous execution;
					// asynchronous runs count only under the component name.
					if(! WmCache.isAsyncServiceExec()){
						strRPIMetricname = getParameter(kParentResource) + kMetricSeperator + getParameter(kRPIMetric); 
						factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
					// Elapsed time since the storeWallClockStartTime call made in
					// ITracer_startTrace for this same invocation.
					int responsetime = data.getWallClockElapsedTimeAsInt();
					getAgent().IAgent_getModuleFeedback().debug("TNFlowServiceBlameTracer.ITracer_finishTrace()responsetime:"+responsetime);
					
					String strARTMetricname = componentname + kMetricSeperator + getParameter(kARTMetric);
					factory.safeGetIntegerAverageDataAccumulator(strARTMetricname).IIntegerAggregatingDataAccumulator_recordDataPoint(responsetime);
					
					if(! WmCache.isAsyncServiceExec()){
						strARTMetricname = getParameter(kParentResource) + kMetricSeperator + getParameter(kARTMetric);
						factory.safeGetIntegerAverageDataAccumulator(strARTMetricname).IIntegerAggregatingDataAccumulator_recordDataPoint(responsetime);
					}
			
				}
			}

		
		} catch (Exception e) {
			// Exceptions are printed and reported as errors instead of rethrown, so metric
			// failures do not reach the traced call.
			e.printStackTrace();
			getAgent().IAgent_getModuleFeedback().error(e.getMessage());
		}

	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			
			String strFlowServiceName = getParameter(kService);
			Object objInvocationObject  = data.getInvocationObject();
			if(objInvocationObject != null){
				String strFlowServiceNameFound = objInvocationObject.toString();
				// A receive call only enables error logging; it is not timed.
				if(strFlowServiceNameFound.equals("wm.tn:receive")){
					WmCache.enableActivityErrorLog(true);
				}
				if(strFlowServiceName.equals(strFlowServiceNameFound)){
					
					WmCache.enableActivityErrorLog(true);
					// The start time is stored only for the configured service, matching the only
					// case in which finish reads it.
					data.storeWallClockStartTime();
				}
			}

		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error(e.getMessage());
		}

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
