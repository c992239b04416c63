/*
 * Counts and times requests handled on the WSRP producer side under a metric component that may
 * include the most recently resolved remote portlet name. ITracer_startTrace records a start time
 * in PortalInfo. ITracer_finishTrace formats the component from the tracer's parameterized name
 * and swaps {remote_portlet} for PortalInfo's last portlet name. It then adds one to a
 * per-interval counter, records the elapsed milliseconds as an average and clears the start time.
 * Start time and portlet name live in shared PortalInfo state, so finishTrace relies on startTrace
 * having run and on a name formatter having already stored a name.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * The WSRPProducerTracer is a single instance tracer that tracks how many WSRP calls 
 * are handled and average response time
 */
public class WSRPProducerTracer extends ASingleInstanceTracerFactory {
    /**
     * When the component holds this token but no portlet name has been stored yet, the call is
     * neither counted nor timed.
     */
    private static final String kRemotePortletPlaceHolder = "{remote_portlet}";
    private static final String kMetricNameDivider = ":";
    /**
     * Tracer parameter keys that rename the two metrics; the default names apply when a parameter
     * is absent.
     */
    private static final String kResponseTimeMetricKey = "responsetimemetric";
    private static final String kResponseTimeMetricDefault = "Average Response Time (ms)";
    private static final String kPerIntervalMetricKey = "perintervalmetric";
    private static final String kPerIntervalMetricDefault = "Responses Per Interval";
    

    protected final IAgent fAgent;
    protected String fResponseTimeMetric;
    protected String fPerIntervalMetric;
    
    public WSRPProducerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fAgent = agent;
        fResponseTimeMetric = getParameter(kResponseTimeMetricKey);
        if (fResponseTimeMetric == null) {
            fResponseTimeMetric = kResponseTimeMetricDefault;
        }

        fPerIntervalMetric = getParameter(kPerIntervalMetricKey);
        if (fPerIntervalMetric == null) {
            fPerIntervalMetric = kPerIntervalMetricDefault;
        }
   }

   public void ITracer_startTrace(int tracerIndex, InvocationData data) {
       // The start time is kept in shared PortalInfo rather than in this tracer.
       PortalInfo.setStartTime(System.currentTimeMillis());
   }

   public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
       
       // A null component records nothing, but the start time is still reset at the end.
       String component = formatParameterizedName(data);
       if (component != null) {
           if (component.indexOf(kRemotePortletPlaceHolder, 0) >= 0) {
               String portletName = PortalInfo.getLastPortletName();
               if (portletName == null) {            
                   // The start time is reset before the early return so that a stale time is not
                   // carried into the next call.
                   PortalInfo.resetStartTime();
                   return;
               }
               component = StringUtils.replace(component, kRemotePortletPlaceHolder, portletName);
           }

           DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
           // Metric name is component, ":" and the metric label, for example "WSRP
           // Producer|Weather:Responses Per Interval".
           ILongIntervalCounterDataAccumulator accumIntervalCnt = factory.safeGetLongIntervalCounterDataAccumulator(component + kMetricNameDivider + fPerIntervalMetric);
           if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
               accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
           }
           
           long prevTime = PortalInfo.getStartTime();
           // A start time that is not positive is treated as none recorded, so the call is counted
           // but not timed.
           if (prevTime > 0) {
               // Elapsed wall-clock milliseconds, narrowed to int; a start of 1000 and a current
               // time of 1250 record 250.
               int responseTime = (int)(System.currentTimeMillis() - prevTime);
               IIntegerAverageDataAccumulator  accumRespTime = factory.safeGetIntegerAverageDataAccumulator(component + kMetricNameDivider + fResponseTimeMetric);
               if (!accumRespTime.IDataAccumulator_isShutOff())
                   accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
               
           }
       }
       PortalInfo.resetStartTime();
   }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public final boolean ITracerFactory_isShutoff() {
        return false;
    }
}
