/*
 * Times every traced invocation and counts task outcomes. Start stores the wall-clock time. Finish
 * records the elapsed time as an average and counts one response, both under
 * "component|probeMethod". Finish then reflectively asks the invocation object whether it is
 * pending, complete or failed. It counts completed and failed tasks under names built from the
 * component alone. The response metrics are recorded before any reflection, so a reflection
 * failure does not lose them.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class TNServiceExecutionTracer extends ASingleInstanceTracerFactory {

	public TNServiceExecutionTracer(IAgent agent, AttributeListing m_parameters, ProbeIdentification p,
			Object tracedObject) {
		super(agent, m_parameters, p, tracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		long responseTime = data.getWallClockElapsedTime();

		String componentname = formatParameterizedName(data);

		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();	
		
		String probeMethodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		// For example, component "Tasks" and probe method "run" give "Tasks|run:Average Response
		// Time (ms)".
		String strARTMetricname = componentname + "|" + probeMethodName + ":Average Response Time (ms)";
		factory.safeGetLongAverageDataAccumulator(strARTMetricname).ILongAggregatingDataAccumulator_recordDataPoint(responseTime);

		
		String strRPIMetricname = componentname + "|" + probeMethodName + ":Responses Per Interval"; 
		factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
		
		try{
		Object objTask  = data.getInvocationObject();
		
		// Methods are looked up by name on the runtime class. If the object lacks one,
		// NoSuchMethodException jumps to the catch and skips every later check.
		Method mtFailed = objTask.getClass().getMethod("isPending");
		Object objPending = mtFailed.invoke(objTask);
		if (objPending != null) {
			boolean blnIsPending = ((Boolean) objPending).booleanValue();
			if(blnIsPending){
			}
		}		
		
		Method mtComplete = objTask.getClass().getMethod("isComplete");
		Object objCompleted = mtComplete.invoke(objTask);
		// A null result skips the count; a non-Boolean result throws ClassCastException, which the
		// catch below handles.
		if (objCompleted != null) {
			boolean blnIsCompleted = ((Boolean) objCompleted).booleanValue();
			if(blnIsCompleted){
				strRPIMetricname = componentname + ":Tasks Completed  Per Interval";
				factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
		// Completion and failure are checked separately, so one invocation can increment both
		// counters.
		Method mtFail = objTask.getClass().getMethod("isFailed");
		Object objFailed = mtFail.invoke(objTask);
		if (objFailed != null) {
			boolean blnIsFailed = ((Boolean) objFailed).booleanValue();
			if(blnIsFailed){
				strRPIMetricname = componentname + ":Task Failures Per Interval";
				factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}			
		}
		}catch(Exception e){
			// Reflection errors are logged here rather than propagated.
			WMUtils.getLogger().error(e);
		}		

	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			// Start only stores the time that finish subtracts from.
			data.storeWallClockStartTime();

		} catch (Exception e) {
			WMUtils.getLogger().error(e);
		}

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
