/*
 * Captures details of an incoming WSRP request when the trace starts, and when it finishes turns
 * the tracer's formatted name into a metric name and records a per-interval count and an
 * average-time sample for it. ITracer_startTrace picks the servlet request from the invocation
 * parameters, stores its URL and remote host through RemotePortletInfo, and records the wall clock
 * start time. ITracer_finishTrace reads portlet handle, producer URL and consumer host back from
 * RemotePortletInfo and fills them into the name's placeholders. It then stores the result in
 * invocationData, calls reportMetrics and clears RemotePortletInfo, so start must run before
 * finish for the same invocation. reportMetrics registers or reuses a shared repository per metric
 * through the two AtomicReference fields and updates it.
 */
package com.dorratra.powerpack.portalmanagerbea.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.powerpack.portalmanagerbea.RemotePortletInfo;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicReference;

public class WsrpServerTracer extends WLPAbstractTracer
{

	/**
	 * Placeholder tokens searched for in getFormattedName() during finish; each one found is
	 * replaced by its value, or by "Unknown" when that value is missing.
	 */
	private static final String kstPlaceholder_PortletHandle = "{portlet_handle}";
	private static final String kstPlaceholder_ProducerHandle = "{producer_handle}";
	private static final String kstPlaceholder_ProducerUrl = "{producer_url}";
	
	private static final String kstPlaceholder_ConsumerHost = "{consumer_host}"; 

	/**
	 * Set once in the constructor from the "computemetrics" parameter, which defaults to true.
	 */
	private final boolean fShouldComputeMetrics;

	/**
	 * parameter for checking whether metrics should be computed. Default is true.
	 */
	private static final String kShouldComputeMetricsKey = "computemetrics";

	/**
	 * unknown value string
	 */
	private static final String kstUnknownValue = "Unknown";
	
	/**
	 * Hold the repository that reportMetrics last chose for the per-interval and average-time
	 * metrics; each reportMetrics call sets them before updating through them.
	 */
	private final AtomicReference<IRepository> fperInt = new AtomicReference<IRepository>();
	private final AtomicReference<IRepository> fART = new AtomicReference<IRepository>();

	//	service endpoint suffixes stripped from producer URLs
	private static final String kstRegistration = "/wsrp-1.0/registration";
	private static final String kstPortletManagement = "/wsrp-1.0/portletManagement";
	private static final String kstServiceDescription = "/wsrp-1.0/serviceDescription";
	private static final String kstMarkup = "/wsrp-wlp-ext-1.0/markup";
	
	private static final String kComponentName = "ComponentName";

	public static final String kstTracerName = "WsrpServerTracer";
	
	//	names of the request classes expected at parameter index 1 when startTrace executes
	private static final String kTestClassName1 = "weblogic.servlet.internal.RequestEventsFilter$EventsRequestWrapper";
	private static final String kTestClassName2 = "weblogic.servlet.internal.ServletRequestImpl";

	/**
	 * @see com.dorratra.introscope.agent.trace.ATracer#getTracerName()
	 */

	public String getTracerName()
	{
		return kstTracerName;
	}
	
	public WsrpServerTracer(IAgent agent,
			AttributeListing parameters,
			ProbeIdentification probe,
			Object sampleTracedObject) throws AgentNotAvailableException
	{
		// The super constructor must run first because calculateBooleanParameter reads the
		// parameters it was given.
		super(agent, parameters, probe, sampleTracedObject);
		
		fShouldComputeMetrics = calculateBooleanParameter(kShouldComputeMetricsKey, true);
	}


	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		// kNone is the reentrancy level this tracer reports to the agent.
		return ReentrancyLevel.kNone;
	}


	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * 
	 * @param request boject being instrumented ( getRequestURL() or getRemoteHost() in this case )
	 * @param invocationData InvocationData Object containing information about invocation
	 * @return STring containing the URL being requested
	 */
	private String getRequestURL(Object request, InvocationData invocationData)
	{
		// The cast requires getObjectResult to return a StringBuffer for this request, matching a
		// servlet request's getRequestURL; toString gives the URL text that startTrace stores as
		// the producer URL.
		StringBuffer result = (StringBuffer) getObjectResult(request, invocationData, 3);
		return result.toString();
	}

	private String getRemoteHost(Object request, InvocationData invocationData)
	{
		return (String) getObjectResult(request, invocationData, 10);
	}

	/**
	 * 
	 * @return String containing the sanitized portlet handle, or the unknown value
	 */
	private String getPortletHandle()
	{
		// Returns "Unknown" when nothing was stored; otherwise the value goes through
		// sanitizeMetricName so it can be embedded in a metric name.
		String result = RemotePortletInfo.getPortletHandle();
		if (result == null)
		{
			return kstUnknownValue;
		}
		result = MetricNameUtil.sanitizeMetricName(result);
		return result;
	}

	/**
	 * 
	 * @return STring containing the producer URL of this perticular portlet
	 */
	private String getProducerUrl()
	{
		String result = RemotePortletInfo.getProducerUrl();
		if (result == null)
		{
			return kstUnknownValue;
		}
		result = MetricNameUtil.sanitizeMetricName(result);
		return result;
	}

	/**
	 * 
	 * @return String containing consumer host
	 */
	private String getConsumerHost()
	{
		String result = RemotePortletInfo.getConsumerHost();
		if (result == null)
		{
			return kstUnknownValue;
		}
		result = MetricNameUtil.sanitizeMetricName(result);
		return result;
	}

	/**
	 * this function is executed when tracer is exceutes. It extracts out the information that we need to proceed , and discard the extra information
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
			// With more than two parameters the request is normally at index 1, but only if its
			// class is one of the two WebLogic request classes; otherwise index 2 is used. With
			// two or fewer parameters index 0 is used.
			Object request = null;
			if (invocationData.getInvocationParameterCount() > 2)
			{
				request = getParameter(invocationData, 1);
				String fClassName =  request.getClass().getName();
				if(!((kTestClassName1.equals(fClassName))||(kTestClassName2.equals(fClassName))))
					request = getParameter(invocationData,2);
				
			} else
			{
				request = getParameter(invocationData, 0);
				
			}
			// Only logs; execution continues with the null request.
			if(request==null)
				getModuleFeedback().error("Error: " + getTracerName() + ": request is null");

			String requestURL = getRequestURL(request, invocationData);
			// Stored so finishTrace can read the URL and host back through getProducerUrl and
			// getConsumerHost.
			RemotePortletInfo.setProducerUrl(requestURL);
			String remoteHost = getRemoteHost(request, invocationData);
			RemotePortletInfo.setConsumerHost(remoteHost);
			
			// reportMetrics later reads this as getWallClockStartTime to compute elapsed time.
			invocationData.storeWallClockStartTime();
	}

	/**
	 * this function is called when the tracer finishes execution
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
	{

		// Example: formatted name "WSRP|{producer_url}|{portlet_handle}" with no stored handle
		// becomes "WSRP|<sanitized url>|Unknown".
		String component = getFormattedName();
		if (component.indexOf(kstPlaceholder_PortletHandle, 0) >= 0)
		{
			component = StringUtils.replace(component, kstPlaceholder_PortletHandle, 
											getPortletHandle());
		}
		// The producer handle has no source here, so it is always replaced by "Unknown".
		if (component.indexOf(kstPlaceholder_ProducerHandle, 0) >= 0)
		{
			component =
			StringUtils.replace(
				component,
				kstPlaceholder_ProducerHandle,
				kstUnknownValue);
		}
		if (component.indexOf(kstPlaceholder_ProducerUrl, 0) >= 0)
		{
			String replaceURL = getProducerUrl();
			// Service suffixes are stripped only when the portlet handle is unknown, so requests
			// to the same producer endpoints share one URL in the name.
			if(getPortletHandle().equals(kstUnknownValue))
			{
				replaceURL = normalizeURL(replaceURL);
			}
			component = StringUtils.replace(component, kstPlaceholder_ProducerUrl, replaceURL);
		}
		if (component.indexOf(kstPlaceholder_ConsumerHost, 0) >= 0)
		{
			component = StringUtils.replace(component, kstPlaceholder_ConsumerHost, getConsumerHost());
		}

		if (component == null)
		{
			return;
		}
		// reportMetrics reads the name back under this key instead of taking it as an argument.
		invocationData.put(kComponentName, component);
		reportMetrics(tracerIndex, invocationData);
		// Cleared after reporting so values from this request do not appear in the next name built
		// from RemotePortletInfo.
		RemotePortletInfo.clearPortletInfo();
	}
	/**
	 * this function reports the metrics 
	 * @param tracerIndex
	 * @param invocationData
	 */
	public void reportMetrics(int tracerIndex, InvocationData invocationData)
	{
		
		String metricName = null;
		long startTime = invocationData.getWallClockStartTime();
		long endTime = invocationData.getWallClockFinishTime();
		// Elapsed wall time in the agent's clock units; for example start 1000 and finish 1250
		// give 250.
		long elapsed = endTime - startTime;
		int hashcode = invocationData.getThreadHashCode();

		Object componentNameObj = invocationData.get(kComponentName);
		if (componentNameObj != null)
		{
			metricName = (String)componentNameObj;
		}
		// No name stored under "ComponentName" means nothing is reported.
		if(metricName ==null)
		{
			return;
		}
		//GET THE DATAACCMULTOR FACTIORY FROM THE AGENT 
		DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

		//REPORT PER INTERVAL DATA
		AgentMetric accumIntervalCntMetric = factory.safeGetMetricOfType(getPerIntervalMetricName(metricName), 8194, "Invalid Names:Invalid name given for a long interval counter metric");
		IRepository newStatus = BlamePointTracer.getCountQueuedRepository(true);
		// A non-null return is the repository already registered for this metric, which is then
		// used instead of the freshly made one, so all calls for the same name update one shared
		// repository.
		IRepository prevStatus = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(accumIntervalCntMetric), newStatus);
		if (prevStatus != null)
		{
			fperInt.set(prevStatus);
		} else
		{
			fperInt.set(newStatus);
		}
		// The per-interval repository is updated with the increaser, a value of 0, the finish time
		// and the thread hash code.
		fperInt.get().update(BlamePointTracer.getIncreaser(), 0, endTime, hashcode);
		getModuleFeedback().debug("test-Inside WsrpServerTracer:ReportMetrics() - perInterval Updated");

		//REPORT ART
		
		AgentMetric accumARTMetric = factory.safeGetMetricOfType(getTimerMetricName(metricName), 1025, "Invalid Names:Invalid name given for an integer duration metric");
		IRepository newArt = BlamePointTracer.getAverageMetricRepository();
		IRepository prevArt = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(AAgentMetricArray.getInstance(accumARTMetric), newArt);
		if (prevArt != null)
		{
			fART.set(prevArt);
		} else
		{
			fART.set(newArt);
		}
		// The average repository receives the elapsed time as its data point.
		fART.get().update(BlamePointTracer.getUpdater(), elapsed, endTime, hashcode);
		getModuleFeedback().debug("test-Inside WsrpServerTracer:ReportMetrics() - Timer Updated");

	}
	private String normalizeURL(String replaceURL) {
		if(replaceURL.endsWith(kstRegistration))
		{
			return replaceURL.substring(0,replaceURL.length()-kstRegistration.length());
		}
		else if(replaceURL.endsWith(kstPortletManagement))
		{
			return replaceURL.substring(0,replaceURL.length()-kstPortletManagement.length());
		}
		else if(replaceURL.endsWith(kstServiceDescription))
		{
			return replaceURL.substring(0,replaceURL.length()-kstServiceDescription.length());
		}
		else if(replaceURL.endsWith(kstMarkup))
		{
			return replaceURL.substring(0,replaceURL.length()-kstMarkup.length());
		}
		return replaceURL;
		
	}
}
