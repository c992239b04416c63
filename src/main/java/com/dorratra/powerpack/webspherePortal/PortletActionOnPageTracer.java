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
 * Records response time and count metrics for portlet actions, named after the page title, URL title and portlet name.
 * The page title is recorded by the PageTitleRequestMapTracer class.
 */
public class PortletActionOnPageTracer extends ASingleInstanceTracerFactory
{

    // Strings Defining tokens to find and replace for name munging
    private static final String kstPlaceholder_PageTitle = "{PageTitle}";
    
    private static final String kPortalUrlPlaceHolder = "{URLTitle}";

    private static final String kstPlaceholder_PortletName = "{PortletName}";

    private static final String kstResponseTimeMetricNameSuffix = ":Average Response Time (ms)";
    private static final String kstIntervalCountMetricNameSuffix = ":Responses Per Interval";

    protected final IAgent fAgent;

    /**
     * @return String - the name of this tracer
     */
    public static String getTracerName()
    {
        return "PortletActionOnPageTracer";
    }

    /**
     * Constructor. Puts the agent in fAgent.
     * 
     * @param agent -
     *            An IAgent parameter
     * @param parameters -
     *            An AttributeListing parameter
     * @param probe -
     *            A ProbeIdentification parameter
     * @param sampleTracedObject -
     *            An Object parameter
     * @throws AgentNotAvailableException
     */
    public PortletActionOnPageTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
            throws AgentNotAvailableException
    {
        super(agent, parameters, probe, sampleTracedObject);
        fAgent = agent;
    }

    /**
     * Start trace point Store wall clock time in invocation object
     * 
     * @param tracerIndex -
     *            An int parameter
     * @param invocationData -
     *            An InvocationData parameter
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        // This start time is what getWallClockElapsedTimeAsInt() measures from at finish.
        invocationData.storeWallClockStartTime();
    }

    /**
     * finish trace point Format name to include page title, url title and portlet name tokens Store wall clock time of the data accumulator
     * 
     * @param tracerIndex -
     *            An int parameter
     * @param invocationData -
     *            An InvocationData parameter
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        // Unlike PageTitleInsertingTracer, this does not clear PortalInfo. The page and URL titles
        // stay available to later tracers on the same thread.
        String sPageTitle = PortalInfo.getPageTitle();
        String portalUrlTitle = PortalInfo.getURL();
        // The portlet name comes from the shared cache keyed by the invocation object, not from
        // PortalInfo. An invoker with no cached name produces no metrics.
        String sPortletName = getPortletName(invocationData);

        // Only generate for ones that matched
        if (sPageTitle != null && sPortletName != null && portalUrlTitle != null)
        {
            String strComponent = getFormattedName();

            // Tokens are replaced in the order URL title, page title, portlet name, each only if
            // present. For example, "{URLTitle}|{PageTitle}|{PortletName}" with "Portal", "Home"
            // and "News" becomes "Portal|Home|News".
            if (strComponent.indexOf(kPortalUrlPlaceHolder, 0) >= 0)
            	  strComponent = StringUtils.replace(strComponent, kPortalUrlPlaceHolder, portalUrlTitle);
            if (strComponent.indexOf(kstPlaceholder_PageTitle, 0) >= 0)
                strComponent = StringUtils.replace(strComponent, kstPlaceholder_PageTitle, sPageTitle);
            if (strComponent.indexOf(kstPlaceholder_PortletName, 0) >= 0)
                strComponent = StringUtils.replace(strComponent, kstPlaceholder_PortletName, sPortletName );

            DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

            // "Portal|Home|News" yields "Portal|Home|News:Average Response Time (ms)" and
            // "Portal|Home|News:Responses Per Interval".
            String sAvgRespTimeMetricName = strComponent + kstResponseTimeMetricNameSuffix;
            IIntegerAverageDataAccumulator accumRespTime = factory.safeGetIntegerAverageDataAccumulator(sAvgRespTimeMetricName);
            // Each accumulator's shut-off state is checked on its own, so one metric can still be
            // recorded while the other is off.
            if (!accumRespTime.IDataAccumulator_isShutOff())
            {
                accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt());
            }

            ILongIntervalCounterDataAccumulator accumCount = factory
                    .safeGetLongIntervalCounterDataAccumulator(strComponent + kstIntervalCountMetricNameSuffix);
            if (!accumCount.IDataAccumulator_isShutOff())
            {
                accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
        }

    }

    /**
     * Look up the cached portlet name for the invoked object.
     * 
     * @param data -
     *            An InvocationData parameter
     * @return String - portlet name, or null if not cached
     */
    private String getPortletName(InvocationData data)
    {
        
        Object invokerObject = data.getInvocationObject();
        Map hashMap = PortletNameCacheHashMap.instance();
        // Returns null when the invoker is not in the cache. The cast requires every value in the
        // cache to be a String.
        return (String) hashMap.get(invokerObject);
    }

    /**
     * An exit point has no re-entry issues, return none
     */
    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    /**
     * Is this a shutoff?
     * 
     * @return boolean - is the tracer shutoff?
     */
    @Override
    public boolean ITracerFactory_isShutoff()
    {
        // This factory never reports itself as shut off. The per-accumulator checks in
        // ITracer_finishTrace are the only gating here.
        return false;
    }
}
