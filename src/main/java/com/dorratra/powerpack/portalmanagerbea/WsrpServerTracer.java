package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * WsrpServerTracer.java
 *
 * This WsrpServerTracer detects the WSRP producer portlet handle,
 * producer url and consumer host, and reports response time and
 * responses per interval metrics for them.
 *
 * This tracer depends on the presence of the RemotePortletInfo and WsrpProxyTracer
 * classes.
 */
public class WsrpServerTracer extends WLPAbstractTracer
{
  // our customized metric naming format
  private static final String kstPlaceholder_PortletHandle = "{portlet_handle}";
  /**
   * Each placeholder is optional in the formatted name and is replaced in finishTrace only if
   * present.
   */
  private static final String kstPlaceholder_ProducerHandle = "{producer_handle}";
  private static final String kstPlaceholder_ProducerUrl = "{producer_url}";
  private static final String kstPlaceholder_ConsumerHost = "{consumer_host}";

  // Sets name for unknown values (for example late started monitoring)
  private static final String kstUnknownValue = "Unknown";

  // endpoint suffixes removed from producer urls
  private static final String kstRegistration = "/wsrp-1.0/registration";
  /**
   * normalizeURL strips only the first of these suffixes that matches, checked in this order.
   */
  private static final String kstPortletManagement = "/wsrp-1.0/portletManagement";
  private static final String kstServiceDescription = "/wsrp-1.0/serviceDescription";
  private static final String kstMarkup = "/wsrp-wlp-ext-1.0/markup";

  /** the name we use to register this tracer */
  public static final String kstTracerName = "WsrpServerTracer";
  
  /**
   * Get the name of this tracer.  
   */
  public String getTracerName() 
  {
    return kstTracerName;
  }
  
  /**
   * When the traced method has more than two parameters, these two WebLogic classes mark parameter
   * 1 as the request.
   */
  private static final String kTestClassName1 
          = "weblogic.servlet.internal.RequestEventsFilter$EventsRequestWrapper";
  private static final String kTestClassName2 
          = "weblogic.servlet.internal.ServletRequestImpl";
   

  /**
   * Constructor.
   */
  public WsrpServerTracer (IAgent agent,
                           AttributeListing attributeListing,
                           ProbeIdentification probeIdentification,
                           Object context)
      throws AgentNotAvailableException 
  {
    super (agent,
           attributeListing,
           probeIdentification,
           context);
  }

  /**
   * Obtain the reentrancy level for this tracer.
   * 
   * @return ReentrancyLevel.kNone
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
  {
    return ReentrancyLevel.kNone;
  }

  /**
   * Is this tracer turned off.
   * 
   * @return false
   */
  public boolean ITracerFactory_isShutoff() 
  {    
    // we are always turned on
    return false;
  }
    
  /**
   * Obtain the Request URL.
   *  
   * @param request The ServletRequest object.
   * 
   * @return The Request URL String.
   */
  private String getRequestURL (Object request, InvocationData invocationData)
  {
    // get the Request URL String
    StringBuffer result = (StringBuffer)
      getObjectResult (request, invocationData, kiMethod_getRequestURL);

    // return the String result
    return result.toString();
  }
  
  
  /**
   * Obtain the Remote Host.
   *  
   * @param request The ServletRequest object.
   * 
   * @return The Remote Host String.
   */
  private String getRemoteHost (Object request, InvocationData invocationData)
  {
    // get the Remote Host String
	return (String) getObjectResult (request, invocationData, 
				                 kiMethod_getRemoteHost);
  }
  

  /**
   * Get the cached portlet handle, sanitized for use in a metric name.
   * 
   * @return the sanitized portlet handle, or "Unknown" if none is cached
   */
   private String getPortletHandle()
  {

    // null means no handle is cached, and the literal Unknown then goes into the metric name.
    String result = RemotePortletInfo.getPortletHandle();
    if (result == null)
    {
      // report untracable portlet handle
      return kstUnknownValue;
    }

    // get rid of illegal characters in metric name
    result = MetricNameUtil.sanitizeMetricName(result);
    
    return result;
  }

  /**
   * Gets the producer url.
   * 
   * @return the producer url
   */
  private String getProducerUrl()
  {
    
    // Sanitizing happens after the null check, so the Unknown default is used as is.
    String result = RemotePortletInfo.getProducerUrl();
    if(result == null)
    {
      return kstUnknownValue;
    }

    result = MetricNameUtil.sanitizeMetricName(result);        
    return result;
  }
  
  
/**
   * Gets the consumer host.
   * 
   * @return the consumer host.
   */
  private String getConsumerHost()
  {
    
    // Sanitizing happens after the null check, so the Unknown default is used as is.
    String result = RemotePortletInfo.getConsumerHost();
    if(result == null)
    {
      return kstUnknownValue;
    }

    result = MetricNameUtil.sanitizeMetricName(result);        
    return result;
  }
  
  
  /**
   * Generate a pre-invocation timer start event.
   *
   *  Cache information for our metrics
   * 
   * @param traceId The trace id.
   * @param invocationData The associated invocation data object for this trace.
   */
    public void ITracer_startTrace (int traceId, InvocationData invocationData)
    {
       // locate the request parameter
       Object request = null;
       // With more than two parameters, parameter 1 is used if its class is one of the two known
       // request classes, otherwise parameter 2. With fewer, parameter 0 is used.
       if (invocationData.getInvocationParameterCount() > 2) 
       {    
	   // Possibility of two request objects (filter present)
	   request = getParameter(invocationData, 1);
	   // This is an exact class-name comparison, so a subclass of either request class falls
	   // through to parameter 2.
	   String requestClassName = (request.getClass()).getName();
	   if ((!kTestClassName1.equals(requestClassName)) &&
	       (!kTestClassName2.equals(requestClassName))) 
	   {
	       request = getParameter(invocationData, 2);
	   }
       }
       else
       {    
	   request = getParameter(invocationData, 0);
       } 
       
       if (request == null)
       {
	   // A null request is only logged; the caching below still runs with it.
	   getModuleFeedback().error("Error: " + getTracerName() + ": request is null");
       }
       
       // cache producer url
       String requestURL = getRequestURL(request, invocationData);
       // The producer URL and consumer host are cached here, read back in finishTrace, and cleared
       // at its end.
       RemotePortletInfo.setProducerUrl(requestURL);
       
       // cache consumer host
       String remoteHost = getRemoteHost(request, invocationData);
       RemotePortletInfo.setConsumerHost(remoteHost);
       
       // store invocation wall-clock start time
       invocationData.storeWallClockStartTime();  
    }

    /**
     * Generate a post-invocation event.
     * Substitute the placeholders in the metric name and record the
     * response time and response count for this invocation.
     * 
     * @param traceId The trace id.
     * @param invocationData The associated invocation data object for this trace.
     */
    public void ITracer_finishTrace (int traceId, InvocationData invocationData)
    {
       // retrieve the base component from our probe factory
       String component = getFormattedName();
       
       // Substitute the portlet handle, if found
       if (component.indexOf (kstPlaceholder_PortletHandle, 0) >= 0) 
       {
	   // substitute the portlet handle with the result we obtained, or "Unknown"
	   component = StringUtils.replace(component, kstPlaceholder_PortletHandle, getPortletHandle());
       }
       
       // Substitute the producer handle, if found
       if (component.indexOf (kstPlaceholder_ProducerHandle, 0) >= 0) 
       {
	   // the producer handle is not tracked, so always use "Unknown"
	   component = StringUtils.replace(component, kstPlaceholder_ProducerHandle, kstUnknownValue);
       }
       
       // Substitute the producer url, if found
       if (component.indexOf (kstPlaceholder_ProducerUrl, 0) >= 0) 
       {
	   // substitute the producer url with the result we obtained, or "Unknown"
	   String replaceURL = getProducerUrl();
	   
	   // An Unknown portlet handle causes the producer URL to lose its WSRP endpoint suffix, so
	   // the four endpoints of one producer share one name. The Unknown default has no suffix and
	   // passes through unchanged.
	   if (getPortletHandle().equals(kstUnknownValue)) 
	   {	      
	       // If portlet handle not found, then the producer url may be wrong and needs to be cleaned up
	       replaceURL = normalizeURL(replaceURL);
	   }
	   component = StringUtils.replace(component, kstPlaceholder_ProducerUrl, replaceURL);		     
       }
       
       // Substitute the consumer host, if found
       if (component.indexOf (kstPlaceholder_ConsumerHost, 0) >= 0) 
       {
	   // substitute the consumer host with the result we obtained, or "Unknown"
	   component = StringUtils.replace(component, kstPlaceholder_ConsumerHost, getConsumerHost());
       }
       
       // obtain a reference to our data accumulator factory
       DataAccumulatorFactory factory =
	  getAgent().IAgent_getDataAccumulatorFactory();
      
       // get an IIntegerAverageDataAccumulator for the specified component
       IIntegerAverageDataAccumulator accumRespTime = 
	      factory.safeGetIntegerAverageDataAccumulator(
			component + ":Average Response Time (ms)");
      
       // report the elapsed time for this request
       if (!accumRespTime.IDataAccumulator_isShutOff())
       {
	   // Elapsed time relies on storeWallClockStartTime having been called in startTrace.
	   accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(
					invocationData.getWallClockElapsedTimeAsInt());
       }   

       // get an ILongIntervalCounterDataAccumulator for the specified component
       ILongIntervalCounterDataAccumulator accumCount =
	  factory.safeGetLongIntervalCounterDataAccumulator(
			component + ":Responses Per Interval");
      
       // count the number of times this request has been processed in this interval
       if (!accumCount.IDataAccumulator_isShutOff())
       {
	   // One incident is counted per finished trace, whether or not the response time accumulator
	   // is shut off.
	   accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
       }   

       // Clear info from cache
       RemotePortletInfo.clearPortletInfo();
    }   

     /**
     * Clean up the end-point URL.
     *
     */
    private String normalizeURL(String url)
    {
      
      //first, lets see if any of the endings are on the url
      if(url.endsWith(kstRegistration))
      {
        
        return url.substring(0,url.length() - kstRegistration.length());
      }
      
      if(url.endsWith(kstPortletManagement))
      {
                    
        return url.substring(0,url.length() - kstPortletManagement.length());
      }

      if(url.endsWith(kstServiceDescription))
      {
        return url.substring(0,url.length() - kstServiceDescription.length());
      }

      if(url.endsWith(kstMarkup))
      {
        return url.substring(0,url.length() - kstMarkup.length());
      }

      // URLs ending in none of the four suffixes are returned unchanged.
      return url;
    }
}
