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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A tracer that reports a response time metric and a responses per interval
 * metric for remote portlets, replacing the {remote_portlet} placeholder in
 * the metric name with the portlet name. The parameters ResponseTimeMetric
 * and PerIntervalMetric provide the end segment for those metric names.
 * 
 */
public class ConsumerRPBlamePointTracer extends ASingleInstanceTracerFactory {

	/**
	 * Only metric names containing this placeholder trigger the portlet-name lookup in
	 * finishTrace; other names are reported as formatted.
	 */
	private static final String kRemotePortletPlaceHolder = "{remote_portlet}";
	private static final String kMetricNameDivider = ":";
	private static final String kResponseTimeMetricKey = "responsetimemetric";
	private static final String kResponseTimeMetricDefault = "Average Response Time (ms)";
	private static final String kPerIntervalMetricKey = "perintervalmetric";
	private static final String kPerIntervalMetricDefault = "Responses Per Interval";
	protected static HashMap classMethodHash = null;
	protected final IAgent fAgent;
	protected String fResponseTimeMetric;
	protected String fPerIntervalMetric;

	/**
	 * The constructor
	 * 
	 * @param agent
	 *            the agent
	 * @param parameters
	 *            the parameters
	 * @param probe
	 *            the probe
	 * @param sampleTracedObject
	 *            the sample traced object
	 */
	public ConsumerRPBlamePointTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;

		// Only a null parameter falls back to the default, so any other configured value is used
		// as the metric-name suffix as given.
		fResponseTimeMetric = getParameter(kResponseTimeMetricKey);
		if (fResponseTimeMetric == null) {
			fResponseTimeMetric = kResponseTimeMetricDefault;
		}

		fPerIntervalMetric = getParameter(kPerIntervalMetricKey);
		if (fPerIntervalMetric == null) {
			fPerIntervalMetric = kPerIntervalMetricDefault;
		}

	}

	/**
	 * Reflectively invokes a parameterless declared method on the given
	 * object, so that WPS jars need not be included in the powerpack agent.
	 * 
	 * @param invokerObj
	 *            - the object to call the method on
	 * @param methodName
	 *            - the name of the method to call
	 * 
	 * @return the method's result, or null on failure
	 */
	protected Object getSimpleResult(Object invokerObj, String methodName) {
		// A null target returns null without logging anything.
		if (invokerObj != null) {
			Class invokerClass = invokerObj.getClass();
			Method theMethod = null;
			try {
				// getDeclaredMethod sees only methods declared on the runtime class itself, so a
				// method inherited from a superclass ends in NoSuchMethodException and a null
				// result.
				Method tmp = invokerObj.getClass().getDeclaredMethod(
						methodName, kEmptyClassArray);
				// Needed so non-public declared methods can be called.
				tmp.setAccessible(true);
				Object minorInvocationResult = tmp
						.invoke(invokerObj, kEmptyClassArray);
				return minorInvocationResult;
			} catch (IllegalArgumentException e1) {
				// Every failure below logs the same message and falls through to return null.
				fAgent.IAgent_getModuleFeedback().error(
						"Error: " + getTracerName()
								+ " a problem loading" + " class: "
								+ kTitleTracerClassName);
				e1.printStackTrace();
			} catch (SecurityException e1) {
				fAgent.IAgent_getModuleFeedback().error(
						"Error: " + getTracerName()
								+ " a problem loading" + " class: "
								+ kTitleTracerClassName);
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				fAgent.IAgent_getModuleFeedback().error(
						"Error: " + getTracerName()
								+ " a problem loading" + " class: "
								+ kTitleTracerClassName);
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				fAgent.IAgent_getModuleFeedback().error(
						"Error: " + getTracerName()
								+ " a problem loading" + " class: "
								+ kTitleTracerClassName);
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				fAgent.IAgent_getModuleFeedback().error(
						"Error: " + getTracerName()
								+ " a problem loading" + " class: "
								+ kTitleTracerClassName);
				e1.printStackTrace();
			}
			if (theMethod != null) {
				try {
					return theMethod.invoke(invokerObj, kEmptyObjectArray);
				} catch (Exception ee) {
					return null;
				}
			}
		}
		return null;
	}

	
	

	/* Constants- just short names for things */
	private static final Class[] kEmptyClassArray = new Class[0];
	private static final String kGetPortletNameMethodName = "getName";
	private static final String kGetPortletDefinitionMethodName = "getPortletDefinition";
	private static final Object[] kEmptyObjectArray = new Object[0];
	private static final String kTitleTracerClassName = "com.ibm.wps.wsrp.consumer.impl.PortletDriverImpl";
	static Map hashMap;

	/**
	 * start tracing - records the start time
	 * 
	 * @param id
	 *            the tracer id
	 * @param data
	 *            the invocation data
	 */
	public void ITracer_startTrace(int id, InvocationData data) {
		// The start time is held in PortalInfo rather than in the invocation data; every path
		// through finishTrace resets it.
		PortalInfo.setStartTime(System.currentTimeMillis());

	}

	/**
	 * finish tracing - reports in the OOTB metrics to apm
	 * 
	 * @param id
	 *            the tracer id
	 * @param data
	 *            the invocation data
	 */
	public void ITracer_finishTrace(int id, InvocationData data) {

		/* get the metric and see if the correct placeholder exists in the name */
		String component = formatParameterizedName(data);
		// Stays 60 if the reflective lookup below throws, and becomes 61 once it completes.
		int flag_WAS_Version = 60;
		String portletName = null;

		if (component != null) {
			if (component.indexOf(kRemotePortletPlaceHolder, 0) >= 0) {
				try {
					// The portlet object is the third invocation argument (index 2).
					Object PortletObject = data.getInvocationParameterAsObject(2);

					Object DefinitionObject = getSimpleResult(PortletObject, kGetPortletDefinitionMethodName);
					// A non-String result throws ClassCastException here, which leaves the flag at
					// 60 and the name null.
					portletName = (String) getSimpleResult(DefinitionObject, kGetPortletNameMethodName);
					flag_WAS_Version = 61;
				} catch (Exception e) {
				}

				
				// The previous portlet name is used only when the lookup threw; a lookup that
				// completed takes the else branch, whatever name it returned.
				if(portletName==null && flag_WAS_Version == 60)
				{
					portletName = PortalInfo.getLastPortletName();
				}
				else
				{
					Object invokerObject = data.getInvocationObject();
					// The name is cached under the traced invoker object so
					// LegacyPortletInvokerActionTracer and LegacyPortletRenderOnPageTracer can
					// find it from that same object.
					hashMap = PortletNameCacheHashMap.instance();
					hashMap.put(invokerObject, portletName);
					PortalInfo.setLastPortletName(portletName);
					PortalInfo.setCurrentPortletName(portletName);
				}
				
				/*
				 * if the portletName is unknown, don't collect the portlet
				 * metric
				 */
				if (portletName == null) {
					// Reset before returning so this start time is not measured by a later
					// invocation.
					PortalInfo.resetStartTime();
					return;
				}

				/*
				 * replace the placeholder with the actual portlet name
				 */
				component = StringUtils.replace(component,
						kRemotePortletPlaceHolder, portletName);

			}

			DataAccumulatorFactory factory = getAgent()
					.IAgent_getDataAccumulatorFactory();
			ILongIntervalCounterDataAccumulator accumIntervalCnt = factory
					.safeGetLongIntervalCounterDataAccumulator(component
									+ kMetricNameDivider + fPerIntervalMetric);

			// The per-interval count is taken whether or not a start time was recorded.
			if (accumIntervalCnt.IDataAccumulator_isShutOff() == false) {

				accumIntervalCnt
						.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}

			long prevTime = PortalInfo.getStartTime();

			// A response time is recorded only for a positive start time; otherwise only the count
			// is reported.
			if (prevTime > 0) {

				// For example, start 1000 and now 1250 gives 250 ms; the cast to int truncates
				// very large gaps.
				int responseTime = (int) (System.currentTimeMillis() - prevTime);

				/*
				 * ADD METRIC |Response Time
				 */
				IIntegerAverageDataAccumulator accumRespTime = factory
						.safeGetIntegerAverageDataAccumulator(component
								+ kMetricNameDivider + fResponseTimeMetric);
				if (accumRespTime.IDataAccumulator_isShutOff() == false) {
					accumRespTime
							.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
				}

			}
			// reset start time
		}

		PortalInfo.resetStartTime();
	}

	/**
	 * @return the reentrancy level
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * @return whether the tracer is shutoff
	 */
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * @return the name of this tracer
	 */
	public static String getTracerName() {
		return "ConsumerRPBlamePointTracer";
	}
}
