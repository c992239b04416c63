/*
 * Times portlet actions and reports them as C2A metrics. startTrace looks up the name
 * PortletNameTracer cached for the invocation object, marks it as the current portlet in
 * PortalInfo and stores a start time there. finishTrace clears the current portlet. When
 * PortalInfo's C2A target equals this portlet, it reports three metric paths: the probe's own name
 * with page, URL, source and target filled in, a per-page C2A total, and a per-target breakdown.
 * Each gets a count and, when a start time exists, a response time. The start time and C2A target
 * are reset after every finish, so a target applies to one finished invocation only.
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

public class StdPortletInvokerActionTracer extends ASingleInstanceTracerFactory { 

	/**
	 * Placeholders filled by componentSubsitute; a placeholder whose value is null drops that
	 * whole metric.
	 */
	private static final String kPortalPagePlaceHolder   = "{PageTitle}";
    private static final String kPortalUrlPlaceHolder    = "{URLTitle}";
	private static final String kSourcePortletPlaceHolder  = "{PortletName}";
	private static final String kTargetPortletPlaceHolder  = "{TargetPortletName}";
    private static final String kMetricNameDivider            = ":";
	/**
	 * Example: URL title Home and page title Login give WebSphere Portal|Home|Pages|Login|C2A
	 * Actions.
	 */
	private static final String kBonusMetric1            = "WebSphere Portal|" + kPortalUrlPlaceHolder + "|Pages|" + kPortalPagePlaceHolder + 
																	"|C2A Actions";
	/**
	 * Adds the target portlet as one more path segment under kBonusMetric1.
	 */
	private static final String kBonusMetric2            = kBonusMetric1     + "|" + kTargetPortletPlaceHolder;
    /**
     * Probe parameter keys that override the metric leaf names; the defaults apply when a key is
     * absent.
     */
    private static final String kResponseTimeMetricKey        = "responsetimemetric";
    private static final String kResponseTimeMetricDefault    = "Average Response Time (ms)";
    private static final String kPerIntervalMetricKey         = "perintervalmetric";
    private static final String kPerIntervalMetricDefault     = "Responses Per Interval";
    
    
	protected String fResponseTimeMetric;
	protected String fPerIntervalMetric;
	
	protected final IAgent fAgent;

	protected static Map hashMap;
    
    public StdPortletInvokerActionTracer(IAgent agent,  AttributeListing attributeListing,
        ProbeIdentification probeIdentification, Object obj) {
        super(agent, attributeListing, probeIdentification, obj);
        this.fAgent = agent;   

        hashMap = PortletNameCacheHashMap.instance();
		
        // Read once at construction; a null from getParameter selects the default.
        fResponseTimeMetric = getParameter(kResponseTimeMetricKey);
        if (fResponseTimeMetric == null) {
        	fResponseTimeMetric = kResponseTimeMetricDefault;
        }
        fPerIntervalMetric = getParameter(kPerIntervalMetricKey);
        if (fPerIntervalMetric == null) {
        	fPerIntervalMetric = kPerIntervalMetricDefault;
        }
    }

	
	public void ITracer_startTrace(int arg0, InvocationData invocationData) {
		Object key = invocationData.getInvocationObject();		
		// Null when PortletNameTracer has cached no name for this object; the start time below is
		// stored anyway.
		String portletName = (String)hashMap.get(key);
		if (portletName != null) {
			PortalInfo.setCurrentPortletName(portletName);
		}	

		// finishTrace reads this back to compute the response time.
		PortalInfo.setPortletStartTime( System.currentTimeMillis() );
	}

    
    
    public void ITracer_finishTrace(int index, InvocationData invocationData) {
        
		Object key = invocationData.getInvocationObject();		
		String portletName = (String)hashMap.get(key);
		if (portletName != null) {
			// The finished portlet stops being current and becomes the last one.
			PortalInfo.setCurrentPortletName(null);
			PortalInfo.setLastPortletName(portletName);
		}

		String c2aTarget = PortalInfo.getC2Atarget();
		// A null portletName never matches, because equals(null) is false, so only a cached
		// portlet can report C2A metrics.
		if( c2aTarget != null && c2aTarget.equals( portletName ) )
		{
			String pageTitle 	= PortalInfo.getPageTitle();
			String portalUrlTitle 	= PortalInfo.getURL();
			String c2aSourcePortlet = PortalInfo.getC2Asource();
			long prevTime = PortalInfo.getPortletStartTime();
			
			// -1 marks an unknown start, and reportMetric then records the count but no time.
			// Example: a start of 1000 and a current time of 1250 give 250.
			int responseTime = -1;
			if( prevTime > 0 )
			{	
				responseTime = (int) (System.currentTimeMillis() - prevTime);					
			}	
			

			//Original metric  
			String component = formatParameterizedName( invocationData );
			// Each step returns null once a needed value is missing, and later steps pass that
			// null through unchanged.
			component = componentSubsitute(component, kPortalUrlPlaceHolder, portalUrlTitle);
			component = componentSubsitute(component, kPortalPagePlaceHolder, pageTitle);
			component = componentSubsitute(component, kSourcePortletPlaceHolder, c2aSourcePortlet);
			component = componentSubsitute(component, kTargetPortletPlaceHolder, c2aTarget);
			// reportMetric ignores a null component, so this metric can be skipped while the bonus
			// metrics are still reported.
			reportMetric( component, responseTime );

			//Other bonus metric
			component = kBonusMetric1;
			// kBonusMetric1 has no portlet placeholders, so it needs only the URL and page titles.
			component = componentSubsitute(component, kPortalUrlPlaceHolder, portalUrlTitle);
			component = componentSubsitute(component, kPortalPagePlaceHolder, pageTitle);
			reportMetric( component, responseTime );

			component = kBonusMetric2;
			component = componentSubsitute(component, kPortalUrlPlaceHolder, portalUrlTitle);
			component = componentSubsitute(component, kPortalPagePlaceHolder, pageTitle);
			component = componentSubsitute(component, kTargetPortletPlaceHolder, c2aTarget);
			reportMetric( component, responseTime );
		}
		// Runs whether or not a metric was reported, so the start time and target do not carry
		// over to the next invocation.
		PortalInfo.resetPortletStartTime();
		PortalInfo.setC2Atarget(null);
    }


	
	/**
	 * Appends kMetricNameDivider and the configured leaf names to component. The per-interval
	 * count is incremented whenever component is non-null, and the average response time only when
	 * responseTime is zero or more. Shut-off accumulators are skipped.
	 */
	protected void reportMetric(String component, int responseTime) {
		if( component != null )
		{
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
			ILongIntervalCounterDataAccumulator accumIntervalCnt = factory.safeGetLongIntervalCounterDataAccumulator(
						component + kMetricNameDivider + fPerIntervalMetric);
			if(!accumIntervalCnt.IDataAccumulator_isShutOff())
			{
				accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}	
			if( responseTime >= 0 )
			{
				IIntegerAverageDataAccumulator accumRespTime = factory.safeGetIntegerAverageDataAccumulator(
					component + kMetricNameDivider + fResponseTimeMetric); 
				if(!accumRespTime.IDataAccumulator_isShutOff())
				{
					accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
				}	
			}
		}	
		
	}


    
	

    
    /**
     * Replaces placeholder with value in template. Returns null when template or placeholder is
     * null, or when the placeholder occurs and value is null. A template without the placeholder
     * is returned unchanged even if value is null.
     */
    private String componentSubsitute(String template, String placeHolder, String value)
    {
    	if( template == null || placeHolder == null )
    	{
    		return null;
    	}
		
		if( template.indexOf(placeHolder, 0) >= 0 )
		{
			if( value == null )
			{
				return null;
			}	
			template = StringUtils.replace(template, placeHolder, value);
		}	
		
		return template;
	}
	
		
    /*
	 *  (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {

		return ReentrancyLevel.kNone; 
	
	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}
	

}
