/*
 * Measures click-to-action (C2A) portlet actions and reports them as metrics. startTrace looks up
 * the portlet name that ConsumerRPBlamePointTracer cached for the invoking object, publishes it
 * through PortalInfo, clears any previous C2A target and stamps the portlet start time.
 * finishTrace reports metrics only if a C2A target was recorded in PortalInfo between the two
 * calls. In that case it reports one metric set under the configured name with URL, page and
 * target substituted, and a second set under a fixed per-page name. It then clears the start time
 * and the target, so each action starts from empty shared state.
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
import com.dorratra.powerpack.webspherePortal.utils.PortletNameCacheHashMap;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class LegacyPortletInvokerActionTracer extends ASingleInstanceTracerFactory
{
    /*
     * Simple short names use to refer to things later.
     */
    private static final String kPortalPagePlaceHolder = "{PageTitle}";
    private static final String kPortalUrlPlaceHolder = "{URLTitle}";
    private static final String kTargetPortletPlaceHolder = "{TargetPortletName}";
    private static final String kMetricNameDivider = ":";
    /**
     * Fixed metric name with no {TargetPortletName} placeholder, so C2A actions to every target on
     * the same page and URL add up in one metric.
     */
    private static final String kBonusMetric =
            "WebSphere Portal|{URLTitle}|Pages|{PageTitle}|C2A Actions";
    private static final String kResponseTimeMetricKey = "responsetimemetric";
    private static final String kResponseTimeMetricDefault =
            "Average Response Time (ms)";
    private static final String kPerIntervalMetricKey = "perintervalmetric";
    private static final String kPerIntervalMetricDefault =
            "Responses Per Interval";

    // metric names
    protected String fResponseTimeMetric;
    protected String fPerIntervalMetric;
    protected final IAgent fAgent;
    /**
     * Static, so every instance shares one map: the same singleton that ConsumerRPBlamePointTracer
     * fills with invocation-object to portlet-name entries; each constructor assigns it again.
     */
    protected static Map hashMap;

    /**
     * Constructor.
     * 
     * @param agent
     *            The introscope agent
     * @param parameters
     *            The parameters for this tracer
     * @param probe
     *            The probe this tracer belongs to
     * @param sampleTracedObject
     *            The traced object
     */
    public LegacyPortletInvokerActionTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        fAgent = agent;

        hashMap = PortletNameCacheHashMap.instance();

        // A missing parameter falls back to the default suffix; these suffixes end both metric
        // names in reportMetric.
        fResponseTimeMetric = getParameter(kResponseTimeMetricKey);
        if (fResponseTimeMetric == null)
        {
            fResponseTimeMetric = kResponseTimeMetricDefault;
        }

        fPerIntervalMetric = getParameter(kPerIntervalMetricKey);
        if (fPerIntervalMetric == null)
        {
            fPerIntervalMetric = kPerIntervalMetricDefault;
        }
    }

    /** Records the current portlet name and the action start time. */
    public void ITracer_startTrace(int tracerId, final InvocationData data)
    {
        Object invokerObject = data.getInvocationObject();
        // A null result leaves PortalInfo's current portlet name unchanged.
        String portletName = (String) hashMap.get(invokerObject);

        if (portletName != null)
        {
            PortalInfo.setCurrentPortletName(portletName);
        }

        // Clearing the target first means finishTrace reports only a target recorded during this
        // call, not one left over from an earlier action.
        PortalInfo.setC2Atarget(null);
        PortalInfo.setPortletStartTime(System.currentTimeMillis());
    }

    /** Reports the C2A action metrics if a target portlet was recorded. */
    public void ITracer_finishTrace(int tracerId, final InvocationData data)
    {
        Object invokerObject = data.getInvocationObject();
        String portletName = (String) hashMap.get(invokerObject);
        if (portletName != null)
        {
            // The name moves from current to last once the portlet's action finishes, so later
            // readers of PortalInfo see which portlet ran last.
            PortalInfo.setCurrentPortletName(null);
            PortalInfo.setLastPortletName(portletName);
        }

        String target = PortalInfo.getC2Atarget();

        if (target != null)
        {

            String pageTitle = PortalInfo.getPageTitle();
            String portalUrlTitle = PortalInfo.getURL();

            long prevTime = PortalInfo.getPortletStartTime();
            // -1 marks an unknown start time; reportMetric then counts the response but records no
            // response time.
            int responseTime = -1;

            if (prevTime > 0)
            {
                // For example, a start at 1000 ms and a finish at 1250 ms give 250.
                responseTime = (int) (System.currentTimeMillis() - prevTime);
            }

            // If any placeholder is present but its value is null, componentSubsitute returns
            // null; the null passes through the later calls and reportMetric then reports nothing.
            String component = formatParameterizedName(data);

            /* **************Metrics No. 1: per target portlet ********************** */

            component = componentSubsitute(component, kPortalUrlPlaceHolder,
                    portalUrlTitle);
            component = componentSubsitute(component, kPortalPagePlaceHolder,
                    pageTitle);
            component = componentSubsitute(component,
                    kTargetPortletPlaceHolder, target);
            reportMetric(component, responseTime);

            /* **************Metrics No. 2: per page C2A actions ********************** */

            component = kBonusMetric;
            component = componentSubsitute(component, kPortalUrlPlaceHolder,
                    portalUrlTitle);
            component = componentSubsitute(component, kPortalPagePlaceHolder,
                    pageTitle);
            reportMetric(component, responseTime);
        }

        // These resets run whether or not a target was found, so no state carries over to the next
        // action.
        PortalInfo.resetPortletStartTime();
        PortalInfo.setC2Atarget(null);

    }

    /**
     * Builds each metric name as component + ":" + suffix; for example, with the defaults,
     * "X:Responses Per Interval" is counted once per call. "X:Average Response Time (ms)" records
     * only a non-negative time. A null component reports nothing.
     */
    protected void reportMetric(String component, int responseTime)
    {

        if (component != null)
        {
            DataAccumulatorFactory factory = getAgent()
                    .IAgent_getDataAccumulatorFactory();
            ILongIntervalCounterDataAccumulator accumIntervalCnt = factory
                    .safeGetLongIntervalCounterDataAccumulator((component
                            + ":" + fPerIntervalMetric));

            if (accumIntervalCnt.IDataAccumulator_isShutOff() == false)
            {
                accumIntervalCnt
                        .ILongIntervalCounterDataAccumulator_addSingleIncident();
            }

            if (responseTime >= 0)
            {
                IIntegerAverageDataAccumulator accumRespTime = factory
                        .safeGetIntegerAverageDataAccumulator(component
                                + ":" + fResponseTimeMetric);
                if (accumRespTime.IDataAccumulator_isShutOff() == false)
                {
                    accumRespTime
                            .IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
                }
            }
        }
    }

    /**
     * Returns null when component or the placeholder is null, or when the placeholder occurs but
     * theStr is null. If the placeholder is absent, the component is returned unchanged even when
     * theStr is null.
     */
    private String componentSubsitute(String component,
            final String thePlaceHolderStr, final String theStr)
    {
        if (component == null || thePlaceHolderStr == null)
        {
            return null;
        }
        if (component.indexOf(thePlaceHolderStr, 0) >= 0)
        {
            if (theStr == null)
            {
                return null;
            }
            component = StringUtils.replace(component, thePlaceHolderStr, theStr);
        }
        return component;
    }

    /**
     * Returns the reentrancy level allowed by this tracer.
     * 
     * @return the reentrancy level allowed by this tracer
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    /**
     * Lets the agent know if the tracer is currently shutoff
     * 
     * @return <code>true</code> if this invoker tracer is shuttoff
     */
    public final boolean ITracerFactory_isShutoff()
    {
        return false;
    }
}
