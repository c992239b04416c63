package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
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
 * Class to aggregate and format the page titles if metric and data accumulators are required for a specified URL.
 * Recorded by the PageTitleRequestMapTracer class.
 */
public class PageTitleInsertingTracer extends ASingleInstanceTracerFactory {

	// Strings Defining tokens to find and replace for name munging
	private static final String kstPlaceholder_PageTitle = "{PageTitle}";
	private static final String kstPlaceholder_URLTitle = "{URLTitle}";

	private static final String kstResponseTimeMetricNameSuffix = ":Average Response Time (ms)";
	private static final String kstIntervalCountMetricNameSuffix = ":Responses Per Interval";

	protected final IAgent fAgent;

	/**
	 * @return String - the name of this tracer
	 */
	public static String getTracerName()
	{
		return "PageTitleInsertingTracer";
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
	public PageTitleInsertingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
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
		// The start time stored here is what getWallClockElapsedTimeAsInt() measures from when the
		// response time is recorded at finish.
		invocationData.storeWallClockStartTime();
	}

	/**
	 * finish trace point Format name to include page title and url title tokens Store wall clock time of the data accumulator
	 * 
	 * @param tracerIndex -
	 *            An int parameter
	 * @param invocationData -
	 *            An InvocationData parameter
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
	{
		// Both values must be read before PortalInfo.clearInfo() below, which resets every field
		// for this thread and would leave both null.
		String sURLTitle = PortalInfo.getURL();
		String sPageTitle = PortalInfo.getPageTitle();
		
		//Clearing out Page Info
		PortalInfo.clearInfo();
		
		// Only generate for ones that matched
		if (sPageTitle != null && sURLTitle != null)
		{
			String strComponent = getFormattedName();

			// Each token is replaced only if it is present, so a configured name without tokens is
			// used as is. For example, "{URLTitle}|{PageTitle}" with URL title "Portal" and page
			// title "Home" becomes "Portal|Home".
			if (strComponent.indexOf(kstPlaceholder_URLTitle, 0) >= 0)
				strComponent = StringUtils.replace(strComponent, kstPlaceholder_URLTitle, sURLTitle);
			if (strComponent.indexOf(kstPlaceholder_PageTitle, 0) >= 0)
				strComponent = StringUtils.replace(strComponent, kstPlaceholder_PageTitle, sPageTitle);

			ComponentTracer compoTracer = getComponentTracer();
			compoTracer.addExtraParameter("Portal Page Title",sPageTitle);

			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

			// Both metrics share the substituted prefix. "Portal|Home" gives "Portal|Home:Average
			// Response Time (ms)" and "Portal|Home:Responses Per Interval".
			String sAvgRespTimeMetricName = strComponent + kstResponseTimeMetricNameSuffix;
			IIntegerAverageDataAccumulator accumRespTime = factory.safeGetIntegerAverageDataAccumulator(sAvgRespTimeMetricName);
			// Each accumulator's shut-off state is checked separately, so one metric can still be
			// recorded while the other is off.
			if (!accumRespTime.IDataAccumulator_isShutOff())
			{
				accumRespTime.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData
						.getWallClockElapsedTimeAsInt());
			}

			ILongIntervalCounterDataAccumulator accumCount = factory.safeGetLongIntervalCounterDataAccumulator(strComponent + kstIntervalCountMetricNameSuffix);
			if (!accumCount.IDataAccumulator_isShutOff())
			{
				accumCount.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
	}

	/**
	 * Grab the page title stored for this thread and clear the stored info
	 * 
	 * @param data -
	 *            An InvocationData parameter
	 * @return String - page title
	 */
	public String getPageTitle(InvocationData data)
	{		
		
		// The page title is read first and then the whole thread's info is cleared. A second call
		// on the same thread returns null until a tracer sets the title again.
		String value = PortalInfo.getPageTitle();
		
		PortalInfo.clearInfo();
		return value;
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
		// This factory never reports itself as shut off. In this class, the per-accumulator checks
		// in ITracer_finishTrace are the only gating.
		return false;
	}
}
