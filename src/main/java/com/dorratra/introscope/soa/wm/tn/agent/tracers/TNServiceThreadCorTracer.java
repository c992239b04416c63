/*
 * Counts each new task and copies the current outgoing correlation id into the request IData
 * object under the key "CorID". The integer parameter idata_param_index selects which invocation
 * argument holds that object. The IData and ValuesEmulator classes are resolved by name through
 * the thread's context class loader. The static ValuesEmulator.put is then invoked reflectively.
 * Finish does nothing; all work happens at start.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class TNServiceThreadCorTracer extends ASingleInstanceTracerFactory {
	
	public TNServiceThreadCorTracer(IAgent agent, AttributeListing m_parameters,
			ProbeIdentification p, Object tracedObject) {
		super(agent, m_parameters, p, tracedObject);	
	}

	/**
	 * No work is done at finish.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		try {
			
			String tempIDataIndex = getParameter("idata_param_index");

			// A non-numeric parameter throws NumberFormatException, caught below, before the
			// new-task count is made. For example, "1" selects the argument at index 1.
			int idata_param_index = Integer.parseInt(tempIDataIndex);
			
			Object objRequestIData = data.getInvocationParameterAsObject(idata_param_index);
			String strNewTaskMetricname  = "WebMethods|Trading Networks|Service Execution Tasks: New Tasks Per Interval";
			// Counted before the reflective lookups, so a later lookup failure still leaves this
			// count recorded.
			getAgent().IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(strNewTaskMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
			
			// Passing false loads the class without running its static initializers.
			Class clsIData = Class.forName("com.wm.data.IData",false, Thread.currentThread().getContextClassLoader());
			Class clsValuesEmulator = Class.forName("com.wm.data.ValuesEmulator",false, Thread.currentThread().getContextClassLoader());
			
			Method mthPutValuesEm = clsValuesEmulator.getMethod("put", clsIData,String.class,Object.class);
			 

			String cacheCorrelationId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();

			WMUtils.getLogger().debug("TNServiceThreadCorTracer.ITracer_startTrace()cacheCorrelationId" + cacheCorrelationId);
			
			if(cacheCorrelationId != null){

				// A null receiver is used because put is invoked as a static method.
				mthPutValuesEm.invoke(null, objRequestIData, "CorID", cacheCorrelationId);
			}
			 
			
		} catch (Exception e) {
			
			// Only the message is logged at error level; the full exception goes to debug.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
