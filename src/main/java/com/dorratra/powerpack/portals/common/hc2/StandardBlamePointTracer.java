/*
 * Builds the transaction element for a blame point, with timer and per-interval metrics always and
 * concurrent-invocation, stall and error metrics when the forcestandardblamemetrics parameter
 * allows. For each metric it gets a repository, then either records the repository and metric pair
 * in a map handed to the element, when contextual metrics are on, or registers the pair with the
 * global gatherer and keeps the repository that call returns. The first metric of each array also
 * joins a group registered under the metric name, and all repositories go to the new
 * WilyTransactionElement.
 */
package com.dorratra.powerpack.portals.common.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardBlamePointTracer extends BlamePointTracer {

    /**
     * Parameter key read once in the constructor, with true as the default when calculating the
     * flag below.
     */
    private static final String kForcePortalStandardBlameMetricsKey = "forcestandardblamemetrics"; //$NON-NLS-1$
    /**
     * When false, constructTransactionElement builds only timer and per-interval metrics and
     * passes null concurrent, stall and error repositories to the element.
     */
    private boolean fShouldForcePortalBlameMetrics = true;
    
    public StandardBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Read after the super constructor returns, so during that constructor the field still
        // holds its initializer value, true.
        this.fShouldForcePortalBlameMetrics =  calculateBooleanParameter(kForcePortalStandardBlameMetricsKey, true); 
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.introscope.agent.trace.hc2.BlamePointTracer#constructTransactionElement(java.lang.Object, java.lang.String, int, boolean, com.dorratra.introscope.agent.trace.cas.ITransactionElement, com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement, com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement,
     * com.dorratra.introscope.agent.trace.ProbeInformation)
     */
    protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus,
            boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation probeInformation) {
        // set up the metric repositories
        final boolean hasContextualMetricss = computeHasContextualMetrics();
        // Stays null when contextual metrics are off, and the element then receives a null map.
        Map metrics = null;

        // contextual metrics are collected per repository and handed to the transaction element
        if (hasContextualMetricss) {
            metrics = new HashMap(4);
        }

        // Holds two metrics when blame metrics are not forced and five when they are, and is
        // registered as one group after all of them are built.
        List metricsForGrouping = new ArrayList(4);

        IRepository concurrentSds = null;
        IRepository timerSds = null;
        IRepository perIntervalSds = null;
        // assigned in both branches below; null when portal blame metrics are not forced
        IRepository stallSds , errorsSds;

        final AgentMetric[] timerMetric = createTimerMetric(getTimerMetricName(metricName));
        // The timer repository comes from an averaging gatherer factory, striped by
        // fNumberOfStripes, while the per-interval and error repositories use the boolean overload
        // with the same stripe count.
        timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), this.fNumberOfStripes);
        if (hasContextualMetricss) {
            metrics.put(timerSds, timerMetric);
        } 
        else {
            // The returned repository replaces the fresh one, so the element uses whichever
            // repository the global gatherer holds for this metric array.
            timerSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(timerMetric),
                    timerSds);
        }
        metricsForGrouping.add(timerMetric[0]);

        final AgentMetric[] perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(metricName));
        perIntervalSds = getSharedRepository(true, this.fNumberOfStripes);
        if (hasContextualMetricss) {
            metrics.put(perIntervalSds, perIntervalMetric);
        } 
        else {
            perIntervalSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
                    perIntervalMetric), perIntervalSds);
        }
        metricsForGrouping.add(perIntervalMetric[0]);

        if (fShouldForcePortalBlameMetrics) {
            final AgentMetric[] concurrentMetric = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(metricName));
            // concurrent invocations always go into the global gatherer, even with contextual metrics
            concurrentSds = getSharedRepositoryNoSharedStructure(false);
            concurrentSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(
                    concurrentMetric), concurrentSds);
            metricsForGrouping.add(concurrentMetric[0]);


            final AgentMetric[] stallMetric = createStallsMetric(getStallsMetricName(metricName));
            // Built without a shared structure like the concurrent repository, yet it is still put
            // in the contextual map when contextual metrics are on.
            stallSds = getSharedRepositoryNoSharedStructure(false);
            if (hasContextualMetricss) {
                metrics.put(stallSds, stallMetric);
            } 
            else {
                stallSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(stallMetric),
                        stallSds);
            }
            metricsForGrouping.add(stallMetric[0]);

            final AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(metricName));
            errorsSds = getSharedRepository(true, this.fNumberOfStripes);
            if (hasContextualMetricss) {
                metrics.put(errorsSds, errorMetric);
            } 
            else {
                errorsSds = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(errorMetric),
                        errorsSds);
            }
            metricsForGrouping.add(errorMetric[0]);
        }
        else {
            concurrentSds = null;
            stallSds = null;
            errorsSds = null;
        }
        
        // Registered on every call, after all metrics exist, under the same name passed to the
        // element.
        getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);

        // The element receives the repositories left by the branches above, either the freshly
        // made ones recorded in the map or those returned by the global gatherer, plus the
        // tracer's downstream error and stall subscription flags and its filter enabler bit.
        final WilyTransactionElement result = new WilyTransactionElement(key, metricName, getBlameStatus(), isStartTrace, parent, previous,
                start, metrics, timerSds, perIntervalSds, concurrentSds, errorsSds, stallSds, probeInformation,
                subscribeToDownstreamErrors(), subscribeToDownstreamStalls(), getFilterEnablerBit());

        return result;
    }
}
