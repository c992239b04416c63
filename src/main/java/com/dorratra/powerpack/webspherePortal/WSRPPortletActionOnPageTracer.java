/*
 * Measures portlet actions per page without using the cached portlet names. startTrace stores the
 * wall-clock start on the invocation data. finishTrace builds the name with
 * formatParameterizedName, fills in the URL and page title from PortalInfo, and records the
 * elapsed time and a per-interval count. Both PortalInfo values must be present. A name that still
 * contains {PortletName} after substitution is not reported, because this tracer has no
 * portlet-name value to put there.
 */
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
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

public class WSRPPortletActionOnPageTracer extends ASingleInstanceTracerFactory  {
    
    private static final String kstPlaceholder_PageTitle       = "{PageTitle}";
    private static final String kPortalUrlPlaceHolder          = "{URLTitle}";
    /**
     * Unlike in the render tracer, this placeholder is never substituted here; finishTrace only
     * checks for it.
     */
    private static final String kstPlaceholder_PortletName     = "{PortletName}";
    private static final String kstResponseTimeMetricNameSuffix = ":Average Response Time (ms)";
    private static final String kstIntervalCountMetricNameSuffix = ":Responses Per Interval";

    protected final IAgent fAgent;
    
    /** tracer name */
    public static String getTracerName() { return "WSRPPortletActionOnPageTracer"; }    

    public WSRPPortletActionOnPageTracer(IAgent iAgent, AttributeListing attributeListing, 
    			ProbeIdentification probeIdentification, Object obj) throws AgentNotAvailableException {

    	super(iAgent, attributeListing, probeIdentification, obj);
		this.fAgent = iAgent;
		
    }
		
    //================================================================
	// ITracer interface
	//================================================================
    public void ITracer_startTrace(int splitLevel, InvocationData invocationDataObject) {
        // Start point for getWallClockElapsedTimeAsInt in finishTrace.
        invocationDataObject.storeWallClockStartTime();
    }
    
	public void ITracer_finishTrace(int splitLevel,InvocationData invocationDataObject) {

		String pageName  = PortalInfo.getPageTitle();
		String portalUrlTitle = PortalInfo.getURL();

		// Both titles are required even when the name uses only one of them; otherwise this
		// invocation records nothing.
		if (pageName != null &&  portalUrlTitle != null ) {
			

			// Example: {URLTitle}|{PageTitle}|Actions with URL Home and page Login becomes
			// Home|Login|Actions before the suffixes are added.
			String metricName2 = formatParameterizedName(invocationDataObject);
	
	        if (metricName2.indexOf(kPortalUrlPlaceHolder, 0) >= 0) {
	        	metricName2 = StringUtils.replace(metricName2, kPortalUrlPlaceHolder, portalUrlTitle);
	        }

	        if (metricName2.indexOf(kstPlaceholder_PageTitle, 0) >= 0) {
	        	metricName2 = StringUtils.replace(metricName2, kstPlaceholder_PageTitle, pageName);
	        }

	        // only report when no portlet name placeholder is left unresolved
	        if (metricName2.indexOf(kstPlaceholder_PortletName, 0) < 0) {

		        DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
		        IIntegerAverageDataAccumulator accumRespTime = factory.safeGetIntegerAverageDataAccumulator(
		        		metricName2 + kstResponseTimeMetricNameSuffix); 
		        if(!accumRespTime.IDataAccumulator_isShutOff()) {
		        	// Elapsed wall-clock time since startTrace stored the start.
		        	accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(
		        			invocationDataObject.getWallClockElapsedTimeAsInt());
		        }
		        ILongIntervalCounterDataAccumulator accumCount = factory.safeGetLongIntervalCounterDataAccumulator(
		        		metricName2 + kstIntervalCountMetricNameSuffix);
		        // A shut-off count accumulator is skipped even if the response time above was
		        // recorded.
		        if(!accumCount.IDataAccumulator_isShutOff()) {
		            accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
		        }
	        }	
		}
	}

	
	
    /*
	 * (non-Javadoc)
	 * 
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() { return ReentrancyLevel.kNone; }      
    
    public boolean ITracerFactory_isShutoff() { return false; } // leave tracer enabled.

}
