/*
 * Counts an error incident for a probed method when its invocation ends by throwing. Only the
 * finish callback does work: it formats a metric name and a resource name from the invocation
 * data, adds the resource to the agent's component tracer, adds one incident to the long interval
 * counter for that metric name, and then removes the resource. Any exception on that path is
 * logged at debug level and swallowed.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ErrorIncidentReportingTracer extends ASingleMetricTracerFactory {
    public ErrorIncidentReportingTracer(IAgent agent, AttributeListing attributes, ProbeIdentification id, Object obj) {
        super(agent, attributes, id, obj);
    }
    
 
    protected IDataAccumulator createDataAccumulator(String metricName) {
      
    	return null;
    }
    
    
    public void ITracer_finishTrace(int tracerId, InvocationData data) {
    	 try{
    		 // Invocations that return normally record nothing, and the start callback is empty,
    		 // so no state is carried from start to finish.
    		 if(data.hasInvocationThrownException()){
    			 	 String parameterizedName = formatParameterizedName(data);
    		         WMUtils.getLogger().debug("Reporting Error at "+parameterizedName+" for the Cause"+data.getInvocationThrownException().getMessage());
    		         String parameterizedRes = formatParameterizedResource(data);
    		         getAgent().IAgent_getComponentTracer().addComponent(parameterizedRes);
    			     getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(parameterizedName).ILongIntervalCounterDataAccumulator_addSingleIncident();
    			     getAgent().IAgent_getComponentTracer().removeComponent(parameterizedRes);
    		 }
    	 }catch(Exception e){
    		 WMUtils.getLogger().debug( e.getMessage());
    	 }
    
    }
    public void ITracer_startTrace(int tracerId, InvocationData data) {
    }
}
