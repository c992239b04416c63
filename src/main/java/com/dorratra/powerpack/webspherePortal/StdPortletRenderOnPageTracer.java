/*
 * Measures portlet rendering per page. startTrace stores the wall-clock start on the invocation
 * data. finishTrace takes the page title and URL from PortalInfo and the portlet name that
 * PortletNameTracer cached for the invocation object, fills them into the formatted name, and
 * records the elapsed time as an average and one incident in a per-interval count. If any of the
 * three values is missing, nothing is recorded, so a portlet whose name was never cached produces
 * no metrics.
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
import com.dorratra.powerpack.webspherePortal.utils.PortletNameCacheHashMap;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class StdPortletRenderOnPageTracer extends ASingleInstanceTracerFactory  {
    
    private static final String kstPlaceholder_PageTitle       = "{PageTitle}";
    private static final String kPortalUrlPlaceHolder          = "{URLTitle}";
    private static final String kstPlaceholder_PortletName     = "{PortletName}";
    /**
     * Appended to the filled-in name to form the two metric names.
     */
    private static final String kstResponseTimeMetricNameSuffix = ":Average Response Time (ms)";
    private static final String kstIntervalCountMetricNameSuffix = ":Responses Per Interval";

    protected final IAgent fAgent;
    
    /** tracer name */
    public static String getTracerName() { return "StdPortletRenderPageTracer"; }    

    public StdPortletRenderOnPageTracer(IAgent iAgent, AttributeListing attributeListing, 
    			ProbeIdentification probeIdentification, Object obj) throws AgentNotAvailableException {

    	super(iAgent, attributeListing, probeIdentification, obj);
		this.fAgent = iAgent;
		
    }
		
    //================================================================
	// ITracer interface
	//================================================================
    public void ITracer_startTrace(int splitLevel, InvocationData invocationDataObject) {
        // getWallClockElapsedTimeAsInt in finishTrace measures from this stored start.
        invocationDataObject.storeWallClockStartTime();
    }
    
	public void ITracer_finishTrace(int splitLevel,InvocationData invocationDataObject) {

		String pageName  = PortalInfo.getPageTitle();
		String portalUrlTitle = PortalInfo.getURL();
		String portletName    = getPortletName(invocationDataObject);

		// All three values must be present even when the formatted name uses fewer of them;
		// otherwise this invocation records nothing.
		if (pageName != null && portletName != null && portalUrlTitle != null ) {
			// getFormattedName takes no invocation data, unlike formatParameterizedName in the
			// action tracers.
			String metricName = getFormattedName();
	
	        // Example: {URLTitle}|{PageTitle}|{PortletName} with Home, Login and Weather becomes
	        // Home|Login|Weather, and the first metric becomes Home|Login|Weather:Average Response
	        // Time (ms).
	        if (metricName.indexOf(kPortalUrlPlaceHolder, 0) >= 0) {
	        	metricName = StringUtils.replace(metricName, kPortalUrlPlaceHolder, portalUrlTitle);
	        }

	        if (metricName.indexOf(kstPlaceholder_PageTitle, 0) >= 0) {
	        	metricName = StringUtils.replace(metricName, kstPlaceholder_PageTitle, pageName);
	        }

	        if (metricName.indexOf(kstPlaceholder_PortletName, 0) >= 0) {
				metricName = StringUtils.replace(metricName, kstPlaceholder_PortletName, portletName);
	        }

	        DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
	        IIntegerAverageDataAccumulator accumRespTime = factory.safeGetIntegerAverageDataAccumulator(
	        		metricName + kstResponseTimeMetricNameSuffix); 
	        // A shut-off accumulator is skipped without affecting the other one.
	        if(!accumRespTime.IDataAccumulator_isShutOff()) {
	        	accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(
	        			invocationDataObject.getWallClockElapsedTimeAsInt());
	        }
	        ILongIntervalCounterDataAccumulator accumCount = factory.safeGetLongIntervalCounterDataAccumulator(
	        		metricName + kstIntervalCountMetricNameSuffix);
	        if(!accumCount.IDataAccumulator_isShutOff()) {
	            accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
	        }
		}
	}

	/**
	 * Reads PortletNameCacheHashMap by invocation object; returns null when PortletNameTracer has
	 * stored nothing for it.
	 */
	public String getPortletName(InvocationData invocationDataObject) {
    	Object key = invocationDataObject.getInvocationObject();
    	Map rolloverMap = PortletNameCacheHashMap.instance();
    	String portletName = (String)rolloverMap.get(key);
    	return portletName;
    }
    
    /** Override to say not reentrant */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() { return ReentrancyLevel.kNone; }      
    
    public boolean ITracerFactory_isShutoff() { return false; } // leave tracer enabled.

}
