/*
 * Times only invocations whose "service" field names "wm.tn.route:invokeWrapper". Start reads that
 * field reflectively and stores "Y" or "N" under "tn-service-thread" in the InvocationData. On "Y"
 * it also stores the start time. Finish reads the flag back and records response time and a
 * response count only on "Y". The flag is the only state the two callbacks share.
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

import java.lang.reflect.Field;

public class TNServiceThreadTracer extends ASingleInstanceTracerFactory{
	
		public TNServiceThreadTracer(IAgent agent, AttributeListing m_parameters,
				ProbeIdentification p, Object tracedObject) {
			super(agent, m_parameters, p, tracedObject);	
		}
		
		
		/**
		 * getDeclaredField sees only fields declared on the exact class, so the direct superclass
		 * is tried once. If neither declares "service", NoSuchFieldException reaches the caller.
		 */
		private Field getServiceField(Object objInvocationObject) throws SecurityException, NoSuchFieldException{
			Field fldService  = null;
			try{
				fldService = objInvocationObject.getClass().getDeclaredField("service");
			}catch(NoSuchFieldException e){
				fldService = objInvocationObject.getClass().getSuperclass().getDeclaredField("service");
			}
			return fldService;
		}

	

		public void ITracer_startTrace(int tracerIndex, InvocationData data) {
			try {
				
				Object objInvocationObject  = data.getInvocationObject(); 
				Field fldNSService = getServiceField(objInvocationObject);
				// Declared fields may be non-public, and Field.get refuses them until access is
				// enabled.
				fldNSService.setAccessible(true);
				Object objNSName = fldNSService.get(objInvocationObject);
				
				// A null or different service name stores "N" and skips timing.
				if(objNSName == null || ! objNSName.toString().equals("wm.tn.route:invokeWrapper")){
					WMUtils.getLogger().debug("TNServiceThreadTracer.Does not match NSName as wm.tn.route:invokeWrapper..Hence return");
					data.put("tn-service-thread", "N");
					return;
				}
				data.put("tn-service-thread", "Y");
				data.storeWallClockStartTime();
				
			} catch (Exception e) {
				// After an exception no flag is stored, so finish sees null and records nothing.
				e.printStackTrace();
			}
		}

		public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
			String isTNServiceThread = (String)data.get("tn-service-thread");
			// For example, with flag "Y" and component "Route", the metrics are "Route:Average
			// Response Time (ms)" and "Route:Responses Per Interval".
			if(isTNServiceThread != null && isTNServiceThread.equals("Y")){	
				long responseTime = data.getWallClockElapsedTime();

				String componentname = formatParameterizedName(data);

				DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

				WMUtils.getLogger().debug("TNServiceThreadTracer.ITracer_finishTrace():"+data.getProbeInformation().getTracerCount());

				String strARTMetricname = componentname + ":Average Response Time (ms)";
				factory.safeGetLongAverageDataAccumulator(strARTMetricname).ILongAggregatingDataAccumulator_recordDataPoint(responseTime);

				String strRPIMetricname = componentname + ":Responses Per Interval"; 
				factory.safeGetLongIntervalCounterDataAccumulator(strRPIMetricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}				

		}

		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return ReentrancyLevel.kNone;
		}

		public boolean ITracerFactory_isShutoff() {
			return false;
		}

	}
