package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webspherePortal.utils.PortletNameCacheHashMap;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Collects metrics for how a portlet performs on a particular page.
 * 
 */
public class LegacyPortletRenderOnPageTracer extends ASingleInstanceTracerFactory
{
    /**
     * Constants
     */
    private static final String kstPlaceholder_PageTitle = "{PageTitle}";
    private static final String kPortalUrlPlaceHolder = "{URLTitle}";
    private static final String kstPlaceholder_PortletName = "{PortletName}";
    private static final String kstResponseTimeMetricNameSuffix =
            ":Average Response Time (ms)";
    private static final String kstIntervalCountMetricNameSuffix =
            ":Responses Per Interval";

    /**
     * Our agent
     */
    protected final IAgent fAgent;

    /**
     * Returns the name of the tracer
     */
    public static String getTracerName()
    {
        return "LegacyPortletRenderPageTracer";
    }

    /**
     * Constructor.
     * 
     * @param agent
     *            The introscope agent.
     * @param parameters
     *            The parameters for this tracer.
     * @param probe
     *            The probe that this tracer is associated with.
     * @param sampleTracedObject
     *            The traced class
     */
    public LegacyPortletRenderOnPageTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) throws AgentNotAvailableException
    {
        super(agent, parameters, probe, sampleTracedObject);
        fAgent = agent;
    }

    /**
     * Records the start time for this invocation.
     */
    public void ITracer_startTrace(int tracerId, InvocationData invocationData)
    {
        // The start time is kept in the invocation data, so it is not affected by the PortalInfo
        // start times used by the other tracers.
        invocationData.storeWallClockStartTime();
    }

    /**
     * Records the metrics for this invocation.
     */
    public void ITracer_finishTrace(int tracerId, InvocationData invocationData)
    {
        String pageTitle = PortalInfo.getPageTitle();
        String portalTitle = PortalInfo.getURL();
        // Read from the cache that ConsumerRPBlamePointTracer fills, keyed by the invoker object.
        String portletName = getPortletName(invocationData);

        /* only report when page, URL and portlet name are all known */
        if (pageTitle == null || portletName == null || portalTitle == null)
        {
            // Nothing is reported, not even the count, when any of the three values is missing.
            return;
        }

        // get the metric and see if the correct placeholder exists in the name
        String componentMetricName = getFormattedName();

        // Each placeholder is replaced only when present; a name without them is used unchanged.
        if (componentMetricName.indexOf(kPortalUrlPlaceHolder, 0) >= 0)
        {
            componentMetricName = StringUtils.replace(componentMetricName,
                    kPortalUrlPlaceHolder, portalTitle);
        }
        if (componentMetricName.indexOf(kstPlaceholder_PageTitle, 0) >= 0)
        {
            componentMetricName = StringUtils.replace(componentMetricName,
                    kstPlaceholder_PageTitle, pageTitle);
        }
        if (componentMetricName.indexOf(kstPlaceholder_PortletName, 0) >= 0)
        {
            componentMetricName = StringUtils.replace(componentMetricName,
                    kstPlaceholder_PortletName, portletName);
        }

        // Unlike the other tracers, the suffixes here are fixed and not configurable.
        DataAccumulatorFactory factory = getAgent()
                .IAgent_getDataAccumulatorFactory();
        // Response Time
        IIntegerAverageDataAccumulator accumRespTime = factory
                .safeGetIntegerAverageDataAccumulator((componentMetricName
                        + kstResponseTimeMetricNameSuffix));
        if (!accumRespTime.IDataAccumulator_isShutOff())
        {
            // Depends on storeWallClockStartTime having been called in startTrace.
            accumRespTime
                    .IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData
                            .getWallClockElapsedTimeAsInt());
        }

        // Interval Counter
        ILongIntervalCounterDataAccumulator accumCount = factory
                .safeGetLongIntervalCounterDataAccumulator((componentMetricName
                        + kstIntervalCountMetricNameSuffix));
        if (!accumCount.IDataAccumulator_isShutOff())
        {
            accumCount
                    .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    /**
     * Returns the portlet name.
     */
    public String getPortletName(InvocationData data)
    {
        Object invokerObject = data.getInvocationObject();
        // The same shared singleton cache used by the other portal tracers.
        Map hashMap = PortletNameCacheHashMap.instance();

        return (String) hashMap.get(invokerObject);
    }

    /**
     * Get reentrancy level for this tracer.
     * 
     * @return the reentrancy level for this tracer
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    /**
     * Returns whether this tracer is shutoff or not
     * 
     * @return true -> shutoff, false -> enabled
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }
}
